package com.ge.med.dragon.rispacs.exam.reminder.consumer;

import com.ge.med.Pair;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * reminder consumer parser interface
 *
 */
public interface IReminderConsumerParser {

    /**
     * get the reminder consumer
     * @param examid exam id
     * @param parameter parameters
     * @param isPersonId is person id
     * @return the users id
     * @throws Exception Exception
     */
    List<Integer> getReminderConsumer(int examid,String parameter,boolean isPersonId) throws Exception;
    /**
     * get the reminder consumer candidators
     * @return the candidators
     * @throws Exception Exception
     */
    List<Pair> getConsumerCandidators() throws Exception;

    /**
     * reminder consumer factory
     *
     */
    class ReminderConsumerParserFactory{
        private static final Logger LOGGER = Logger.getLogger(ReminderConsumerParserFactory.class);
        /**
         * Loads the class by its fully qualified name and calls its no-argument constructor; any
         * load or construction failure is logged and rethrown as one generic Exception naming the
         * class.
         */
        public static IReminderConsumerParser generateInstance(String className) throws Exception{
             Object obj;
            try {
                Class clazz = Class.forName(className);
                obj = clazz.newInstance();
            } catch(Exception ex){
                LOGGER.error(ex.getMessage(), ex);
                throw new Exception("Invalid IReminderConsumerParser class name : " + className);
            }
            // A class that loads but does not implement this interface fails here with
            // ClassCastException, outside the try block.
            return ((IReminderConsumerParser)obj);
        }
    }
}
