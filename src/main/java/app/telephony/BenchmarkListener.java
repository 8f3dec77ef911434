/*
 * Callback for the moment the CPU benchmark's score is ready.
 */
package app.telephony;

/**
 * Told when the CPU benchmark has produced its score (CpuBenchmark.getScore()).
 */
public interface BenchmarkListener {
    void onBenchmarkComplete();
}
