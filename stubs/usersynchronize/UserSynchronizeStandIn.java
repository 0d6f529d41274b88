/*
 * STAND-IN, NOT PART OF THE SERVER: the user-synchronize web service of the teaching-file system
 * (an outside program that cannot be had here). UserMgmt.syncUserToPKUTeachingFile calls it through
 * catcorb.privilege.user.UserSynchronizeServiceClient at
 * http://<TeachingFileIP>:<TeachingFilePort>/dragon/rispacs/tf/UserSynchronizeService?wsdl
 * (global settings TeachingFileIP and TeachingFilePort).
 *
 * It publishes the same service, port and operation (namespace
 * http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/) with CXF, keeps the users it is sent
 * by login name, prints each call, and answers "OK <n>" with the number of users received. A call
 * without users gets the SynchronizeUsersFault.
 *
 * Run from the repository root, after the build (mvn -B -q package -DskipTests dependency:copy-dependencies):
 *     java -cp "target/classes:target/dependency/*" stubs/usersynchronize/UserSynchronizeStandIn.java [port]
 * The port defaults to 9091, the TeachingFilePort that schema/30-catalog.sql sets.
 */

import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.SynchronizeUsersFault;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.SynchronizeUsersRequest;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserInfo;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserSynchronize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

public class UserSynchronizeStandIn {

	@WebService(serviceName = "UserSynchronizeService", portName = "UserSynchronizeServiceSOAP",
			targetNamespace = "http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/",
			endpointInterface = "com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserSynchronize")
	public static class TeachingFileUsers implements UserSynchronize {
		private final Map<String, UserInfo> users = new ConcurrentHashMap<String, UserInfo>();

		@Override
		public String synchronizeUsers(SynchronizeUsersRequest request) throws SynchronizeUsersFault {
			if (request == null || request.getIn().isEmpty()) {
				throw new SynchronizeUsersFault("No users to synchronize", "empty request");
			}
			for (UserInfo user : request.getIn()) {
				users.put(user.getLoginName(), user);
				System.out.println("synchronized user " + user.getUserID() + " " + user.getLoginName() + " ("
						+ user.getUserName() + ")");
			}
			return "OK " + request.getIn().size();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9091;
		String address = "http://0.0.0.0:" + port + "/dragon/rispacs/tf/UserSynchronizeService";
		Endpoint.publish(address, new TeachingFileUsers());
		System.out.println("user-synchronize stand-in at " + address + "?wsdl");
		Thread.currentThread().join();
	}
}
