package com.belnevel.logging;

import com.belnevel.config.BelneVelConfig;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Streams operator action commands or Log4j INFO logs to Discord in batches.
 */
public class DiscordLogAppender extends AbstractAppender {

    /**
     * Shared by all instances and filled by the static recordOpCommand, so lines can be queued
     * before any channel is bound. They stay queued until a flush runs with a channel set.
     */
    private static final ConcurrentLinkedQueue<String> LOG_QUEUE = new ConcurrentLinkedQueue<>();
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    
    private ScheduledExecutorService scheduler;
    /**
     * Volatile because it is set by the caller of startStreaming but read on logging threads and
     * on the flusher thread.
     */
    private volatile TextChannel logChannel;

    /**
     * Initializes the appender with a simplified pattern.
     */
    public DiscordLogAppender() {
        super("BelnevelDiscordAppender",
                null,
                PatternLayout.newBuilder()
                        .withPattern("[%d{HH:mm:ss}] [%t/%level]: %msg")
                        .build(),
                false,
                Property.EMPTY_ARRAY);
    }

    /**
     * Static helper exposed for Mixins to queue permission-based command messages.
     */
    public static void recordOpCommand(String executorName, String command) {
        String timestamp = TIME_FMT.format(Instant.now());
        LOG_QUEUE.add(String.format("[%s OP-CMD] %s executed: %s", timestamp, executorName, command));
    }

    /**
     * Binds the appender to the active Discord text channel and starts queue flushing.
     *
     * @param channel The target text channel
     */
    public void startStreaming(TextChannel channel) {
        this.logChannel = channel;
        
        if (!isStarted()) {
            start();
        }

        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addAppender(this);

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Belnevel-Log-Flusher");
            // Daemon, so a flusher that was never stopped does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        // flushIntervalMs must be positive, or scheduleAtFixedRate throws
        // IllegalArgumentException. The first flush waits one full interval.
        scheduler.scheduleAtFixedRate(this::flushLogs, 
                BelneVelConfig.flushIntervalMs, 
                BelneVelConfig.flushIntervalMs, 
                TimeUnit.MILLISECONDS);
    }

    /**
     * Stops streaming and unregisters the appender.
     */
    public void stopStreaming() {
        // Drains queued lines before the scheduler stops, so they are not left behind.
        flushLogs();
        
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }

        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.removeAppender(this);
        stop();
    }

    @Override
    public void append(LogEvent event) {
        // Events are dropped, not queued, until a channel is bound.
        if (logChannel == null) {
            return;
        }

        if (BelneVelConfig.logOnlyOpCommands) {
            return; // When command-only mode is active, skip all general INFO payloads
        }

        // Skips the Discord library's own logging, so sending a batch cannot log lines that would
        // then be sent again.
        if (event.getLoggerName().startsWith("net.dv8tion")) {
            return;
        }

        // Passes INFO and the more severe levels WARN, ERROR and FATAL; DEBUG and TRACE are
        // dropped.
        if (event.getLevel().isMoreSpecificThan(Level.INFO)) {
            String timestamp = TIME_FMT.format(Instant.ofEpochMilli(event.getTimeMillis()));
            String formatted = String.format("[%s %s]: %s", 
                    timestamp, 
                    event.getLevel().name(), 
                    event.getMessage().getFormattedMessage());
            
            LOG_QUEUE.add(formatted);
        }
    }

    /**
     * Synchronized because stopStreaming flushes while the flusher thread may be flushing, and
     * each line is peeked before it is polled.
     */
    private synchronized void flushLogs() {
        if (logChannel == null || LOG_QUEUE.isEmpty()) {
            return;
        }

        StringBuilder batch = new StringBuilder("```ansi\n");
        
        while (!LOG_QUEUE.isEmpty()) {
            String nextLine = LOG_QUEUE.peek();
            // The 10-character margin covers the newline and the closing fence, keeping each
            // message under Discord's 2000-character limit.
            if (batch.length() + nextLine.length() + 10 > 1950) {
                // Eight characters is just the opening fence, so a non-empty batch stops here and
                // the line waits for the next flush.
                if (batch.length() > 8) {
                    break;
                }
                // A single line too long for one message is cut down so it cannot block the queue
                LOG_QUEUE.poll();
                // With only the 8-character fence in the batch, the line is cut to 1950 - 10 - 8 =
                // 1932 characters.
                nextLine = nextLine.substring(0, 1950 - 10 - batch.length());
                // Backticks become quotes so a message cannot close the code block early.
                batch.append(nextLine.replace("`", "'")).append("\n");
                break;
            }
            batch.append(LOG_QUEUE.poll().replace("`", "'")).append("\n");
        }
        batch.append("```");

        // Eleven characters is an empty block (8-character opening plus 3-character closing
        // fence).
        if (batch.length() > 11) {
            logChannel.sendMessage(batch.toString()).queue();
        }
    }
}
