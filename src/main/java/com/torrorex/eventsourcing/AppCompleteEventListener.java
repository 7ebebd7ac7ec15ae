/*
 * Starts the event container scheduler once the Spring Boot application is ready, after a delay in
 * seconds read from configuration, unless a property turns it off. A static flag makes the start
 * happen at most once per loaded class, even if the ready event arrives again.
 */
package com.torrorex.eventsourcing;

import com.torrorex.Conv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

public class AppCompleteEventListener implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(AppCompleteEventListener.class);

    /**
     * Static, so it is shared by every listener instance.
     */
    private static boolean started = false;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        boolean disabled = Conv.asBoolean(event.getApplicationContext().getEnvironment().getProperty("yvan.event.disabled"),false);
        if(!disabled){
            //防止重复触发
            if(started)return;
            // Set before starting, so a repeated ready event returns early instead of scheduling a
            // second start.
            started = true;
            // The fallback passed is 1 second.
            int startDelay = Conv.asInteger(event.getApplicationContext().getEnvironment().getProperty("yvan.event.delay-second"),1);
            log.info(String.format("EventContainerScheduler begin delay(%ds) init & start",startDelay));
            EventContainerScheduler.getInstance().delayStart(startDelay);
        }else{
            log.info("EventContainerScheduler disabled delay init & start");
        }
    }
}
