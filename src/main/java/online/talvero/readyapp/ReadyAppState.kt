/*
 * The states a snapshot can report; consume branches on each of them.
 */
package online.talvero.readyapp

enum class ReadyAppState { DEMO, LICENSED, DEMO_EXPIRED, LICENSE_REVOKED }
