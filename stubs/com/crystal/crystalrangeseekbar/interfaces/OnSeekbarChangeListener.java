// Stand-in for Crystal Range Seekbar's OnSeekbarChangeListener.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
