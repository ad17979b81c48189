/* Stand-in for libuapi.so: written in the firmware issue. */
