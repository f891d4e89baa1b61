/**
 * A focus entry derived from Sprite, linked to others through next and previous. handleEvent
 * answers four commands: -119 detaches a node and runs its onDeactivate hook, -117 unwinds the
 * chain from a given node back to this one, -118 calls removeFocus, and -116 forwards along next
 * or makes this node the scene's pending task. removeFocus uses the scene's focusKind to unwind or
 * detach the previous holder, then gives this node the scene focus and resets focusKind and
 * pendingKey.
 */
public class FocusNode extends Sprite
{
  public FocusNode next;

  public FocusNode()
  {
    super(1);
  }

  public boolean handleEvent(Widget w, int command, int arg)
  {
    switch (command)
    {
    case -119:
      w.setParent(null);
      ((FocusNode)w).onDeactivate();
      return true;
    case -118:
      removeFocus();
      return true;
    case -117:
      FocusNode node = (FocusNode)w;
      while (node != this)
      {
        FocusNode following = node.next;
        node.next = null;
        following.dispatchEvent(node, -119, -1);
        node = following;
      }
      return true;
    case -116:
      if (next != null)
      {
        setParent(null);
        next.dispatchEvent(w, command, arg);
        return true;
      }

      BowlingScene scene = Player2.root.scene;
      dispatchEvent(scene.pendingTask, -117, -1);
      scene.pendingTask = this;
      scene.focusKind = 0;
      Player2.popFocus(-3);
      return true;
    }

    return false;
  }

  public final void removeFocus()
  {
    BowlingScene scene = Player2.root.scene;
    byte mode = scene.focusKind;
    Widget focus = mode == 1 ? scene.pendingTask : next;
    if (focus != null)
    {
      Sprite oldParent = null;
      // With no parent of its own, this node takes over the old holder's parent.
      if (parent == null)
      {
        oldParent = focus.parent;
      }
      if (mode == 1)
      {
        dispatchEvent(focus, -117, -1);
        scene.pendingTask = this;
      }
      else if (mode == 2)
      {
        focus.setParent(null);
      }
      if (oldParent != null)
      {
        setParent(oldParent);
      }
    }
    scene.pendingKey = 0;
    Player2.root.scene.setFocus(this);
    scene.focusKind = 0;
  }

  public void onDeactivate()
  {
  }

  public FocusNode previous;

  public void close()
  {
    onDeactivate();
  }
}
