// Stand-in for the Cardinal 3-D Secure SDK (not served; its servers cannot be had).
package com.cardinalcommerce.shared.userinterfaces;

public class TextBoxCustomization extends Customization {
  private String borderColor;
  private int borderWidth;
  private int cornerRadius;

  public void setBorderColor(String color) {
    borderColor = color;
  }

  public void setBorderWidth(int width) {
    borderWidth = width;
  }

  public void setCornerRadius(int radius) {
    cornerRadius = radius;
  }
}
