package com.ge.med.dragon.rispacs.audittrail;

/**
 * An event request about an account (user, group, ...): the account acted on, not the acting user.
 */
public class SecurityEventRequest extends EventRequest
{
   /**
    * accountId stays 0 and accountName null until they are set.
    */
   private int            accountId;
   private String         accountName = null;

   public int getAccountId()
   {
      return accountId;
   }

   public void setAccountId(int accountId)
   {
      this.accountId = accountId;
   }

   public String getAccountName()
   {
      return accountName;
   }

   public void setAccountName(String accountName)
   {
      this.accountName = accountName;
   }
}
