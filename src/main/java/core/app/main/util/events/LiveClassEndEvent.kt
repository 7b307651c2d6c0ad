/*
 * Carries one flag, isClassEnded, which is fixed when the event is built.
 */
package core.app.main.util.events

class LiveClassEndEvent(val isClassEnded: Boolean)
