/*
 * Single-method callback that passes one untyped object to its receiver.
 */
package com.cytavex.hss;

interface ObjectCallback {

    public void accept(Object o);

}
