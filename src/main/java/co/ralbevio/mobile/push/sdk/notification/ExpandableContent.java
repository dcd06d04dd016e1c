/*
 * A ContentSpec for a notification's expanded layout, created by AlertProcessor from the
 * "expandable" JSON. The type, value and actions come from the constructor, while the custom text
 * and image are set afterwards.
 */
package co.ralbevio.mobile.push.sdk.notification;

import app.notification.ActionProperties;
import app.notification.ContentSpec;
import app.notification.ContentType;

public class ExpandableContent
  implements ContentSpec
{
  private ActionProperties[] actions;
  private String image = null;
  private String text = null;
  private ContentType type;
  private String value;
  
  ExpandableContent(ContentType type, String value, ActionProperties[] actions)
  {
    this.type = type;
    this.value = value;
    this.actions = actions;
  }
  
  @Override
  public String getImage()
  {
    return this.image;
  }
  
  @Override
  public ActionProperties[] getActions()
  {
    return this.actions;
  }
  
  @Override
  public String getMessage()
  {
    return this.text;
  }
  
  /**
   * Turns custom content into a concrete type. Text wins over image, and with neither the result
   * is text with an empty value. For example, null text and image "x" give type image with value
   * "x".
   */
  void resolveContent()
  {
    if (this.text != null)
    {
      this.type = ContentType.text;
      this.value = this.text;
    }
    else if (this.image != null)
    {
      this.type = ContentType.image;
      this.value = this.image;
    }
    else
    {
      this.type = ContentType.text;
      this.value = "";
    }
  }
  
  public void setContent(String text, String image)
  {
    this.text = text;
    this.image = image;
  }
  
  @Override
  public ContentType getType()
  {
    return this.type;
  }
  
  @Override
  public String getValue()
  {
    return this.value;
  }
}
