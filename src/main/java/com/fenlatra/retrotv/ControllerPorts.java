package com.fenlatra.retrotv;

final class ControllerPorts {
  private ControllerPorts() {}

  // Prefers the free port last used by this device, then the first unnamed free port, then any free port.
  static int next(int[] physical, String[] names, String currentDevice) {
    // Only ports whose physical entry is negative count as free; returns -1 when none is. names
    // must be at least as long as physical.
    int empty = -1, free = -1;
    for (int i = 0; i < physical.length; i++) {
      if (physical[i] >= 0) continue;
      if (names[i].equals(currentDevice)) return i;
      if (names[i].isEmpty() && empty < 0) empty = i;
      if (free < 0) free = i;
    }
    if (empty >= 0) return empty;
    return free;
  }
}
