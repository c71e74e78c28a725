/*
 * Builds the controller settings menus and hands each one to a Panel, which shows a title, an item
 * list, a preselected row and a footer, then calls back on OK, on back, or with a raw physical
 * button press. The main menu holds four fixed actions followed by one row per logical control, in
 * an order and with labels chosen per system. Picking a control opens a one-line prompt whose
 * raw-button callback assigns the pressed button through TvController. Every submenu returns by
 * calling show again with the row to reselect, so the user lands back where they left.
 */
package com.fenlatra.retrotv;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

final class ControllerSetup {
  /**
   * onOk receives the chosen item index and onBack fires on back; onAlt receives a physical button
   * code, and the menus in this class pass null for it when raw presses are not needed.
   */
  interface Panel {
    void show(String title, List<String> items, int initial, String footer,
              IntConsumer onOk, Runnable onBack, IntConsumer onAlt);
  }
  private final Context context;
  private final TvController controller;
  private final String system;
  private final Runnable back;
  private final Panel panel;
  ControllerSetup(Context context, TvController controller,
                  String system, Runnable back, Panel panel) {
    this.context = context; this.controller = controller;
    this.system = system; this.back = back; this.panel = panel;
  }

  /**
   * initial is the row to preselect; rows 0 to 3 are fixed actions and row 4 + k stands for the
   * control order[k].
   */
  void show(int initial) {
    // Indexed by logical control number; positions 16 to 23 are the two sticks' directions, and
    // the branches below rename entries and pick the subset to list.
    String[] names = {"B", "Y", "Select", "Start",
        ui("أعلى", "Up"), ui("أسفل", "Down"),
        ui("يسار", "Left"), ui("يمين", "Right"),
        "A", "X", "L", "R", "L2", "R2", "L3", "R3",
        ui("العصا اليسرى يمين", "Left stick right"),
        ui("العصا اليسرى يسار", "Left stick left"),
        ui("العصا اليسرى أسفل", "Left stick down"),
        ui("العصا اليسرى أعلى", "Left stick up"),
        ui("العصا اليمنى يمين", "Right stick right"),
        ui("العصا اليمنى يسار", "Right stick left"),
        ui("العصا اليمنى أسفل", "Right stick down"),
        ui("العصا اليمنى أعلى", "Right stick up")};
    int[] order;
    if ("n64".equals(system)) {
      names[0] = "A"; names[1] = "B"; names[12] = "Z";
      names[20] = ui("C يمين", "C Right");
      names[21] = ui("C يسار", "C Left");
      names[22] = ui("C أسفل", "C Down");
      names[23] = ui("C أعلى", "C Up");
      // The N64 list leaves out Select, X, Y, L2, R2, L3, R3 and the right-stick labels at 20 to
      // 23 are reused as C buttons.
      order = new int[] {0, 1, 12, 10, 11, 3, 4, 5, 6, 7,
          20, 21, 22, 23, 16, 17, 18, 19};
    } else if ("segaMD".equals(system)) {
      names[0] = "B"; names[1] = "A"; names[8] = "C";
      names[10] = "X"; names[9] = "Y"; names[11] = "Z";
      // Position 1 is relabelled A and listed first, so the face buttons appear in the order A, B,
      // C.
      names[2] = "Mode"; order = new int[] {1, 0, 8, 10, 9, 11, 3, 2, 4, 5, 6, 7};
    } else if ("gb".equals(system)) {
      order = new int[] {8, 0, 3, 2, 4, 5, 6, 7};
    } else if ("psx".equals(system)) {
      names[0] = "×"; names[1] = "□"; names[8] = "○"; names[9] = "△";
      order = new int[] {0, 1, 8, 9, 3, 2, 4, 5, 6, 7, 10, 11,
          12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    } else {
      // Any other system lists twelve controls: face buttons, Start and Select, the d-pad and L/R,
      // with no stick rows.
      order = new int[] {8, 0, 9, 1, 3, 2, 4, 5, 6, 7, 10, 11};
    }
    List<String> items = new ArrayList<>();
    items.add(ui("رجوع", "Back"));
    items.add(ui("منطقة خمول العصا  ·  ", "Stick dead zone · ") +
        controller.deadZonePercent() + "%");
    items.add(ui("استعادة التعيين الافتراضي", "Reset mapping"));
    items.add(ui("اختبار الأزرار", "Test buttons"));
    for (int control : order) {
      int physical = controller.physicalFor(control);
      String assigned = TvController.physicalName(physical);
      // Stick directions always work from the stick itself; physical 0 shows "Stick" alone, any
      // other code shows "Stick or" plus that button's name.
      if (control >= 16) {
        assigned = physical == 0 ? ui("العصا", "Stick") :
            ui("العصا أو ", "Stick or ") + assigned;
      }
      items.add(names[control] + "  ·  " + assigned);
    }
    panel.show(ui("إعدادات يد التحكم", "Controller settings"), items, initial,
        ui("يُحفظ التعيين لكل يد تحكم ولكل جهاز.",
            "Mappings are saved per controller and console."), index -> {
      // Row numbers here match the fixed rows added above; anything from 4 up is a control row.
      if (index == 0) back.run();
      else if (index == 1) showDeadZones();
      else if (index == 2) {
        controller.restoreDefaults();
        // Reopening at the same row redraws every label with the restored mappings.
        show(index);
      } else if (index == 3) {
        buttonTest(ui("اضغط زرًا على يد التحكم",
            "Press a button on the controller"));
      } else {
        // The four fixed rows are subtracted; for example, in the default order row 4 gives
        // order[0] = 8, the "A" control.
        int control = order[index - 4];
        // The prompt ignores OK; back reopens the main menu at the same row, and only a raw button
        // press reaches the assignment below.
        panel.show(ui("إعادة تعيين ", "Remap ") + names[control],
            Collections.singletonList(
                ui("اضغط الزر المطلوب على يد التحكم",
                    "Press the button you want to assign")),
            0, ui("زر الرجوع للإلغاء", "Back to cancel"), ignore -> {},
            () -> show(index), physical -> {
              // After assigning, reopening at the same row shows the new button name in that
              // control's label.
              controller.assign(physical, control); show(index);
            });
      }
    }, back, null);
  }

  /**
   * Each press reopens this panel with the pressed button's name as its only line, so the test
   * loops until back returns to row 3.
   */
  private void buttonTest(String status) {
    panel.show(ui("اختبار الأزرار", "Test buttons"),
        Collections.singletonList(status), 0,
        ui("زر الرجوع للإغلاق", "Back to close"), ignore -> {},
        () -> show(3), physical -> buttonTest(TvController.physicalName(physical)));
  }

  private void showDeadZones() {
    // If the current dead zone matches none of these values, initial stays 0 and no row gets a
    // check mark.
    int[] values = new int[] {10, 18, 25, 35};
    List<String> items = new ArrayList<>();
    int initial = 0;
    for (int i = 0; i < values.length; i++) {
      boolean selected = values[i] == controller.deadZonePercent();
      if (selected) initial = i;
      items.add(values[i] + "%" + (selected ? "  ✓" : ""));
    }
    // Choosing a value saves it and returns to row 1, whose label then shows the new percentage.
    panel.show(ui("منطقة خمول العصا", "Stick dead zone"), items, initial,
        ui("القيمة الأكبر تقلل أثر انحراف العصا",
            "Higher values reduce stick drift."),
        index -> { controller.setDeadZone(values[index]); show(1); },
        () -> show(1), null);
  }

  /**
   * The locale is checked on every call, so labels follow the current language setting each time a
   * menu is built.
   */
  private String ui(String arabic, String english) {
    return UiLocale.arabic(context) ? arabic : english;
  }
}
