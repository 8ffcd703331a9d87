// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

import com.cardinalcommerce.shared.models.enums.ButtonType;
import java.util.EnumMap;
import java.util.Map;

/** The look of the challenge screen, part by part. */
public class UiCustomization {
  /**
   * Nothing here reads the stored parts back, while in the real SDK they style the challenge
   * screen.
   */
  private final Map<ButtonType, ButtonCustomization> buttons = new EnumMap<>(ButtonType.class);
  private ToolbarCustomization toolbar;
  private TextBoxCustomization textBox;
  private LabelCustomization label;

  public void setButtonCustomization(ButtonCustomization customization, ButtonType type) {
    buttons.put(type, customization);
  }

  public void setToolbarCustomization(ToolbarCustomization customization) {
    toolbar = customization;
  }

  public void setTextBoxCustomization(TextBoxCustomization customization) {
    textBox = customization;
  }

  public void setLabelCustomization(LabelCustomization customization) {
    label = customization;
  }
}
