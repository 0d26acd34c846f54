/*
 * Runs a local socket as a Graphite server, points the reporter at it with a 1-second interval,
 * and passes once two connections each report the counter incremented by 3.
 */
package com.bravevo.expeditor.utils

import java.net.ServerSocket

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class MetricsTest {
  @Test def countersAreReportedToGraphiteAtTheSetInterval(): Unit = {
    val graphite = new ServerSocket(0)
    graphite.setSoTimeout(10000)
    System.setProperty("instrumentation.graphite_enabled", "true")
    System.setProperty("instrumentation.graphite_port", graphite.getLocalPort.toString)
    System.setProperty("instrumentation.write_interval", "1")
    // ConfigFactory caches the system properties it reads, so without this the three properties
    // just set would go unseen.
    ConfigFactory.invalidateCaches()
    val program = new Metrics { protected val metricPrefix = "metrics_test" }
    program.counter("sent").inc(3)
    // The trailing space ends the value field, so a line with a count of 30 would not match.
    val line = s"${ConfigFactory.load().getString("instrumentation.graphite_prefix")}.metrics_test.sent.count 3 "
    // The default interval of 60 seconds would let the accept time out before the second report.
    val reports = Iterator.continually {
      val connection = graphite.accept()
      try Source.fromInputStream(connection.getInputStream).getLines().toList finally connection.close()
    }.filter(_.exists(_.startsWith(line)))
    try assertEquals(2, reports.take(2).size) finally graphite.close()
  }
}
