/* Stand-in for libueithreadmgr.so: the thread manager that the native library loads first; empty here. */
