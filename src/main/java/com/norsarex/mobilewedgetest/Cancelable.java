/*
 * A Runnable whose work can also be stopped by calling cancel().
 */
package com.norsarex.mobilewedgetest;

public interface Cancelable extends Runnable
{
    /**
     * キャンセル処理
     */
    public void cancel();
}
