/*
 * Declares an empty event class; an instance carries only its type.
 */
package com.zalrezo.t_sox.events

class BleDeviceDetectedEvent {
}
