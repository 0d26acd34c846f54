/*
 * Mixes three traits into the stream package object, exposing their members directly under that
 * package.
 */
package com.bravevo.expeditor.utils

package object stream
    extends ProvidesValidationStream
    with ProvidesSQLSource
    with ProvidesCountingFlow {}
