/*
 * Checks two stream helpers. SplitEither must deliver each element to the outlet for its side,
 * even when that outlet asks late. sqlSourceActor must fail its stream and close the JDBC
 * connection once the row reader throws. The second test needs PostgreSQL running locally.
 */
package com.bravevo.expeditor.utils.stream

import java.sql.DriverManager

import akka.stream.ClosedShape
import akka.stream.scaladsl.{GraphDSL, RunnableGraph, Sink, Source}
import com.bravevo.expeditor.Programs._
import org.junit.Assert._
import org.junit.Test
import scalaz.Scalaz._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

class StreamStagesTest {

  @Test def splitEitherHoldsAnElementUntilItsOwnOutletPulls(): Unit = {
    // Sink.asPublisher requests nothing until it is subscribed below, so Right(1) must wait inside
    // the split; getting Seq(1) there shows it was held, not dropped.
    val (lefts, rights) = RunnableGraph.fromGraph(GraphDSL.create(Sink.seq[String], Sink.asPublisher[Int](fanout = false))((_, _)) {
      implicit b => (left, right) =>
        import GraphDSL.Implicits._
        val split = b.add(SplitEither[String, Int]())
        Source(List(1.right[String], "a".left[Int])) ~> split.in
        split.out0 ~> left
        split.out1 ~> right
        ClosedShape
    }).run()
    assertEquals(Seq(1), Await.result(Source.fromPublisher(rights).runWith(Sink.seq), 10.seconds))
    assertEquals(Seq("a"), Await.result(lefts, 10.seconds))
  }

  @Test def aRowThatCannotBeReadFailsTheSQLSourceAndClosesItsConnection(): Unit = {
    val connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/expeditor", "expeditor", "expeditor")
    val resultSet = connection.prepareStatement("SELECT 1").executeQuery()
    val read = sqlSourceActor(connection, resultSet)(_ => throw new IllegalStateException("unreadable row")).runWith(Sink.seq)
    assertTrue(Try(Await.result(read, 10.seconds)).isFailure)
    // Some(...).filter(identity) is Some only once the connection reports itself closed.
    eventually(10)(Some(connection.isClosed).filter(identity))
  }
}
