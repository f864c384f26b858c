/*
 * Shared string constants: keys for a trace object and its trace, span and parent span ids, plus
 * the names of RPC protocols and of operation phases (start, end, total).
 */
package welnevan.log.model;

public final class OpsConst {
    public static final String TRACE_OBJECT_KEY = "trace";
    public static final String TRACE_ID_KEY = "eTraceId";
    public static final String SPAN_ID_KEY = "eSpanId";
    public static final String PARENT_SPAN_ID_KEY = "epSpanId";
    public static final String RPC_PROTOCOL_FEIGN = "feign";
    public static final String RPC_PROTOCOL_OKHTTP = "okhttp";
    public static final String RPC_PROTOCOL_DUBBO = "dubbo";
    public static final String RPC_OPERATION_START = "start";
    public static final String RPC_OPERATION_END = "end";
    public static final String RPC_OPERATION_TOTAL = "total";
}
