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

    override def receive: Receive = {
      case Request(_) =>
        var hasMore = true
        // hasMore becomes false only when next() finds no row; stopping on demand leaves the
        // stream open.
        while (active && totalDemand > 0 && { hasMore = resultSet.next(); hasMore }) {
          val result = parser(resultSet)
          onNext(result)
        }
        if (this.isActive && !hasMore) {
          shutdown
        }
      case Cancel =>
        shutdown
    }
  }

}
