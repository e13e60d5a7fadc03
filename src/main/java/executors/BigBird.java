/*
 * Builds two fixed pools of 50 threads each when the class loads, wraps each as a Scala
 * ExecutionContext for Akka futures, and passes the social-network context to
 * SocialGrabber.initialize. Callers only read the contexts through static accessors.
 */
package executors;

import akka.dispatch.ExecutionContexts;

import helpers.SocialGrabber;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

public class BigBird {

    private static final Logger logger = LoggerFactory.getLogger(BigBird.class);

    private static final ExecutorService socialNetworksExecutorService;

    private static final ExecutionContext socialNetworkExecutionContext;

    private static final ExecutorService awsExecutorService;

    private static final ExecutionContext awsExecutionContext;

    static {
        logger.info("BigBird static initialization");
        socialNetworksExecutorService = Executors.newFixedThreadPool(50);
        socialNetworkExecutionContext = ExecutionContexts.fromExecutorService(socialNetworksExecutorService);

        awsExecutorService = Executors.newFixedThreadPool(50);
        awsExecutionContext = ExecutionContexts.fromExecutorService(awsExecutorService);

        // Runs last in the static block, so SocialGrabber receives a fully built context the first
        // time BigBird is touched.
        SocialGrabber.initialize(socialNetworkExecutionContext);
    }

    public static ExecutionContext socialNetworkExecutionContext() {
        return socialNetworkExecutionContext;
    }

    public static ExecutionContext awsExecutionContext() {
        return awsExecutionContext;
    }

    /**
     * Returns the AWS context, so common work competes with AWS calls for the same 50 threads.
     */
    public static ExecutionContext commonExecutionContext() {
        return awsExecutionContext;
    }

}
