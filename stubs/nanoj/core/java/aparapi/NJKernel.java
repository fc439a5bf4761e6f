/*
 * Small working replacement for the nanoj kernel base, written from this project's calls: an
 * Aparapi kernel and nothing more.
 */
package nanoj.core.java.aparapi;

import com.amd.aparapi.Kernel;

public abstract class NJKernel extends Kernel {
}
