package com.bravevo.expeditor.utils.stream

import java.sql.{Connection, ResultSet}

import akka.actor.Props
import akka.stream.actor.ActorPublisher
import akka.stream.scaladsl.Source

trait ProvidesSQLSource {

  def sqlSourceActor[T](connection: Connection, resultSet: ResultSet)(parser: ResultSet => T): Source[T, _] = {
    Source.actorPublisher(Props(new SQLSourceActor(connection, resultSet, parser)))
  }

  private class SQLSourceActor[T](connection: Connection, resultSet: ResultSet, parser: ResultSet => T) extends ActorPublisher[T] {
    import akka.stream.actor.ActorPublisherMessage._

    private var active = true

    /**
     * The flag makes closing and completion happen at most once, even if Cancel follows
     * completion.
     */
    def shutdown: Unit = {
      if (active) {
        resultSet.close()
        connection.close()
        onComplete()
        active = false
      }
    }

    /**
     * Closes the result set and connection when the actor stops before shutdown ran, as after a
     * failed read.
     */
    override def postStop(): Unit = if (active) {
      resultSet.close()
      connection.close()
    }

    override def receive: Receive = {
      case Request(_) =>
        var hasMore = true
        // hasMore becomes false only when next() finds no row; stopping on demand leaves the
        // stream open. A cursor or parser that throws fails the stream.
        try {
          while (active && totalDemand > 0 && { hasMore = resultSet.next(); hasMore }) {
            val result = parser(resultSet)
            onNext(result)
          }
        } catch {
          case e: Exception => onErrorThenStop(e)
        }
        if (this.isActive && !hasMore) {
          shutdown
        }
      case Cancel =>
        shutdown
    }
  }

}
