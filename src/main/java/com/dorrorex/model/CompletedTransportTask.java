/*
 * Subclass of TransportTask that adds no fields or behaviour of its own.
 */
package com.dorrorex.model;

public final class CompletedTransportTask extends TransportTask {
}
