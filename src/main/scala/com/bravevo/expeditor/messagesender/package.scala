/*
 * Declares an empty package object for the messagesender package.
 */
package com.bravevo.expeditor

package object messagesender {

}
