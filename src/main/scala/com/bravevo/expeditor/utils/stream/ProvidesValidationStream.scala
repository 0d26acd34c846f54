/*
 * Adds implicit helpers to Akka Stream flows of scalaz disjunctions, where a left value is a
 * failure and a right value is a message. Validation steps run only on right values and let
 * earlier failures through unchanged. Failures can be counted in metrics and then dropped.
 */
package com.bravevo.expeditor.utils.stream

import akka.stream.FlowShape
import akka.stream.scaladsl.{Flow, GraphDSL, Merge}
import com.bravevo.expeditor.utils.Metrics

import scalaz.\/
import scalaz.Scalaz._

trait ProvidesValidationStream {

  implicit class ValidationStream[E, M, T](val flow: Flow[M, E \/ M, T]) {

    def mapConcatValidation[F >: E](nextStep: M => F \/ M) = {
      flow.map { x =>
        // A left value is returned as it is, so nextStep never sees a message that has already
        // failed.
        x.fold(_ => x, r => nextStep(r))
      }
    }

    def viaValidation[F >: E](nextStep: Flow[M, F \/ M, _]): Flow[M, F \/ M, _] = {
      val nextStepGraph = Flow.fromGraph(GraphDSL.create() { implicit builder =>

        import GraphDSL.Implicits._

        val merge = builder.add(Merge[F \/ M](2))
        val splitEither = builder.add(SplitEither[F, M]())

        // Failures skip nextStep and rejoin at the merge; Merge emits whichever input is ready, so
        // output order across the two branches can differ from input order.
        splitEither.out0 ~> Flow[F].map(x => x.left[M]) ~> merge // pass through
        splitEither.out1  ~> nextStep ~> merge

        FlowShape(splitEither.in, merge.out)
      })

      flow.via(nextStepGraph)
    }
  }

  implicit class ValidationFailureStream[A, E, M, T](val flow: Flow[A, E \/ M, T]) {

    def countFailures(metricName: String, metrics: Metrics): Flow[A, E \/ M, T] = {
      flow.map { x =>
        // The counter is incremented once per left element, and every element is still emitted.
        x.fold(_ => metrics.counter(metricName).inc(), _ => ())
        x
      }
    }

    def removeFailures: Flow[A, M, T] = {
      flow.mapConcat { x =>
        // Each left becomes an empty list, so failures are dropped and only right values pass on.
        x.fold(_ => Nil, List(_))
      }
    }
  }
}
