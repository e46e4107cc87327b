package dev.pelderex.api.client.log;

/**
 * One column of a LogSchema.
 */
public class Column {
}
