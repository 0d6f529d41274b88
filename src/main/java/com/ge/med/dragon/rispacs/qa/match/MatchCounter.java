/*
 * Process-wide singleton that tallies match attempts and successes with atomic counters, so
 * threads can increment and read them concurrently without locking.
 */
package com.ge.med.dragon.rispacs.qa.match;

import java.util.concurrent.atomic.AtomicInteger;

public final class MatchCounter {
    private static MatchCounter instance = new MatchCounter();
    /**
     * Both counts start at zero, and nothing in the class resets them.
     */
    private volatile AtomicInteger count = new AtomicInteger(0);
    private volatile AtomicInteger successCount = new AtomicInteger(0);
    
    private MatchCounter() {
    
    }
    
    public static MatchCounter getInstance() {
        return instance;
    }    
    
    public int getCount() {
        return count.get();        
    }
    
    public void addCount() {
        count.incrementAndGet();
    }
    
    public int getSuccessCount(){
        return successCount.get();
    }
    
    public void addSuccessCount(){
        successCount.incrementAndGet();
    }
}
