// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

public class ToolbarCustomization extends Customization {
  private String backgroundColor;
  private String headerText;
  private String buttonText;

  public void setBackgroundColor(String color) {
    backgroundColor = color;
  }

  public void setHeaderText(String text) {
    headerText = text;
  }

  public void setButtonText(String text) {
    buttonText = text;
  }
}
