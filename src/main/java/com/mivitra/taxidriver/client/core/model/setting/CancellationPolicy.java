package com.mivitra.taxidriver.client.core.model.setting;

/**
 * The fleet's cancellation policy: the fee value, how many times, and over what duration.
 */
public class CancellationPolicy {
    private double value;
    private int times;
    private int duration;

    public CancellationPolicy(double value, int times, int duration) {
        this.value = value;
        this.times = times;
        this.duration = duration;
    }

    public double getValue() {
        return value;
    }

    public int getTimes() {
        return times;
    }

    public int getDuration() {
        return duration;
    }
}
