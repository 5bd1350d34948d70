/*
 * Gives the job tests one Spring context per test class, with its scheduler and a JdbcTemplate on
 * its data source. Before each test the database is rebuilt from schema.sql with cloud 1 named
 * cloud1, and target/it is wiped, so tests share no rows or files. fire and logOfRun wait for a
 * single job run through a scheduler listener.
 */
package com.pg.timer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Starts the program's context with the test settings, empties its database and folders before
 * each test, and runs jobs through its scheduler.
 */
public abstract class JobTestSupport {

  /**
   * Sync folder of cloud1; the tests expect the jobs to use it for that cloud.
   */
  static final String SYNC = "target/it/sync/cloud1/";

  /**
   * Drive folder of cloud1, checked by the drive and upload tests.
   */
  static final String ODB = "target/it/odb/cloud1/";

  static ClassPathXmlApplicationContext context;

  static Scheduler scheduler;

  static JdbcTemplate jdbc;

  @BeforeClass
  public static void startContext() {
    context = new ClassPathXmlApplicationContext("applicationContext.xml");
    scheduler = context.getBean(Scheduler.class);
    jdbc = new JdbcTemplate(context.getBean(DataSource.class));
  }

  @AfterClass
  public static void closeContext() {
    context.close();
  }

  @Before
  public void emptyDatabaseAndFolders() throws IOException {
    // H2 command that drops every table, so schema.sql can create them again.
    jdbc.execute("drop all objects");
    new ResourceDatabasePopulator(new ClassPathResource("schema.sql"))
        .execute(context.getBean(DataSource.class));
    // Cloud 1 named cloud1 matches the folder names in SYNC and ODB.
    jdbc.update("insert into cloud values (1, 'cloud1')");
    FileUtils.deleteDirectory(new File("target/it"));
  }

  /** Fires the job now through the scheduler and waits until that run has ended. */
  static void fire(String job) throws Exception {
    awaitRun(job, true);
  }

  /** Waits for a run of the job that starts after this call. */
  static void awaitRun(String job, boolean fireNow) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // The listener is added before the job is triggered, so the run cannot end unseen.
    scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
      private volatile boolean started;

      @Override
      public String getName() {
        return job;
      }

      @Override
      public void jobToBeExecuted(JobExecutionContext context) {
        // Set only by a run that starts once this listener is in place; a run already going when
        // the listener was added does not count down.
        started = true;
      }

      @Override
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
        if (started) {
          done.countDown();
        }
      }
    }, KeyMatcher.keyEquals(JobKey.jobKey(job)));
    if (fireNow) {
      // With fireNow false, the call waits for the job's own trigger.
      scheduler.triggerJob(JobKey.jobKey(job));
    }
    // Fails the test if no run ends within 30 seconds.
    assertTrue(job + " did not run", done.await(30, TimeUnit.SECONDS));
    // Removed by its name, which is the job name, so a later wait on the same job starts clean.
    scheduler.getListenerManager().removeJobListener(job);
  }

  /** Waits for a run as awaitRun does and returns what the program logged meanwhile. */
  static String logOfRun(String job, boolean fireNow) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush makes output written during the run reach the buffer before it is read.
    System.setErr(new PrintStream(log, true));
    try {
      awaitRun(job, fireNow);
    } finally {
      // Restored in finally, even when the wait fails.
      System.setErr(err);
    }
    return log.toString();
  }

  static File write(String path, String content) throws IOException {
    File file = new File(path);
    FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    return file;
  }

  static String read(String path) throws IOException {
    return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
  }
}
