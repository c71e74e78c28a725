/*
 * Derives dashboard layout from the screen's pixel size: padding is width/32 clamped to 12–48, and
 * the remaining content width sets the flags and column counts. For 1280×720, padding is 40 and
 * content 1200, giving 5 console columns and a split library 816 px wide with 5 columns.
 */
package com.fenlatra.retrotv;

final class DashboardSizing {
  final int padding;
  final boolean narrow;
  final boolean shortScreen;
  final boolean splitLibrary;
  final int consoleColumns;
  final int libraryColumns;
  final int coverHeight;

  DashboardSizing(int widthPx, int heightPx) {
    padding = Math.max(12, Math.min(48, widthPx / 32));
    int content = Math.max(150, widthPx - padding * 2);
    narrow = content < 630;
    shortScreen = heightPx < 445;
    splitLibrary = content >= 810 && heightPx >= 375;
    consoleColumns = content >= 860 ? 5 : content >= 560 ? 3 : content >= 320 ? 2 : 1;
    int libraryWidth = splitLibrary ? content * 68 / 100 : content;
    libraryColumns = Math.max(1, Math.min(5, libraryWidth / (shortScreen ? 142 : 156)));
    coverHeight = shortScreen ? 96 : 119;
  }

  /**
   * Split layouts show four rows per page and others three, so the 1280×720 example pages 20
   * games.
   */
  int pageSize() { return libraryColumns * (splitLibrary ? 4 : 3); }
}
