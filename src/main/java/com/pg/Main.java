package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the back end: the context opens the database and starts the scheduler of the jobs.
 */
public class Main {

  public static void main(String[] args) {
    new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
  }
}
