/*
 * Stand-in for Aparapi's old package name, written from this project's calls: everything it is
 * used for (EXECUTION_MODE, setExplicit, setExecutionMode, put, get, execute, getGlobalId, pow,
 * sqrt, min, max) comes from the served com.aparapi.Kernel.
 */
package com.amd.aparapi;

public abstract class Kernel extends com.aparapi.Kernel {
}
