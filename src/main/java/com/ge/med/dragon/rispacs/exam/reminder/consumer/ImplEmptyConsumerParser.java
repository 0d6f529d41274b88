/*
 * Answers every reminder-consumer query with a new empty list, so a reminder of this kind reaches
 * no users; candidate listing returns null.
 */
package com.ge.med.dragon.rispacs.exam.reminder.consumer;

import com.ge.med.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Empty Consumer parser
 *
 */
public class ImplEmptyConsumerParser implements IReminderConsumerParser {

    @Override
    public List<Integer> getReminderConsumer(int examid,String parameter,boolean isPersonId) throws Exception {
        return(new ArrayList<Integer>());
    }

    @Override
    public List<Pair> getConsumerCandidators() throws Exception {
        return null;
    }

}
