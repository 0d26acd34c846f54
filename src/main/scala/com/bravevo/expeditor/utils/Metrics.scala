/*
 * Publishes application metrics through one shared Dropwizard registry, optionally reported to
 * Graphite and the console as set in the "instrumentation" config section. The companion object
 * builds that registry lazily, so the reporters start on the first metric call. Classes mixing in
 * the trait name each metric as their metricPrefix, a dot, then the name.
 */
package com.bravevo.expeditor.utils

import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

import akka.stream.scaladsl.Flow
import com.codahale.metrics.graphite.{Graphite, GraphiteReporter}
import com.codahale.metrics._
import com.typesafe.config.ConfigFactory

import scala.concurrent.{ExecutionContext, Future}

object Metrics {
  protected lazy val registry = {
    val metricRegistry = new MetricRegistry()

    val config = ConfigFactory.load().getConfig("instrumentation")

    if (config.getBoolean("graphite_enabled")) {
      val graphite = new Graphite(new InetSocketAddress(config.getString("graphite_host"), config.getInt("graphite_port")))
      val reporter = GraphiteReporter
        .forRegistry(metricRegistry)
        .convertRatesTo(TimeUnit.SECONDS)
        .prefixedWith(config.getString("graphite_prefix"))
        .convertRatesTo(TimeUnit.SECONDS)
        .convertDurationsTo(TimeUnit.MILLISECONDS)
        .filter(MetricFilter.ALL)
        .build(graphite)
      // The write_interval value is taken as seconds.
      reporter.start(config.getLong("write_interval"), TimeUnit.SECONDS)
    }

    if (config.getBoolean("console_enabled")) {
      val reporter = ConsoleReporter
        .forRegistry(metricRegistry)
        .convertRatesTo(TimeUnit.SECONDS)
        .convertDurationsTo(TimeUnit.MILLISECONDS)
        .build()
      reporter.start(config.getInt("console_interval"), TimeUnit.SECONDS)
    }

    metricRegistry
  }
}

trait Metrics {

  import Metrics._

  /**
    * All metrics are prefixed with this string
    */
  protected def metricPrefix: String

  def counter(name: String): Counter =
    registry.counter(s"$metricPrefix.$name")

  def histogram(name: String): Histogram =
    registry.histogram(s"$metricPrefix.$name")

  /**
    * Times the evaluation of f with nano time and records the elapsed
    * nanoseconds in a histogram.
    */
  def timeit[B](name: String)(f: => B): B = {
    val start = System.nanoTime()
    val result: B = f // execute
    // Records raw nanoseconds; if f throws, nothing is recorded.
    this.histogram(name).update(System.nanoTime() - start)
    result
  }

  /**
    * see [[timeit]]
    */
  def timeitFuture[B](name: String)(f: => Future[B])(implicit ec: ExecutionContext): Future[B] = {
    val start = System.nanoTime()
    val result = f // execute
    // Only successful futures record a time; the caller gets the original future, not this mapped
    // one.
    result.map(_ => this.histogram(name).update(System.nanoTime() - start))
    result
  }

  /**
   * Registering the same full name twice makes register throw.
   */
  def gauge(name: String)(f: () => Double): Gauge[Double] =
    registry.register(s"$metricPrefix.$name", new Gauge[Double] {
      override def getValue: Double = f()
    })

  def counterFlow[T](name: String): Flow[T, T, _] =
    // The counter is looked up by name per element; the registry returns the same counter each
    // time.
    Flow[T].map { x => this.counter(name).inc(); x }

}
