/*
 * Mixes JsonUtils into the models package object, so its formats come in with a package import.
 */
package com.bravevo.expeditor

package object models extends JsonUtils
