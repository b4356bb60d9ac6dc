// Stand-in for the host's schema converter library: when a conversion step runs.
package org.jfrog.converter.model;

public enum ConverterExecutionType {
    SEQ_SYNC
}
