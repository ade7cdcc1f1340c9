/**
 * Scene tree node.
 * visible, active: display/activity flags; setters only apply to active nodes.
 * posX, posY: screen position.
 * data: two entries (sprite type, sequence) for sprite nodes, otherwise five shorts.
 * sprite: sprite created on demand from two-entry data.
 * child/sibling: scene tree links.
 */
public final class SceneNode {
    public short posX;
    public short posY;
    public boolean visible;
    public boolean active;
    public short[] data;
    private MovingSprite sprite = null;
    public SceneNode child;
    public SceneNode sibling;

    public SceneNode() {
        this.visible = false;
        this.active = false;
        this.child = null;
        this.sibling = null;
    }

    public final void setVisible(boolean visible) {
        if (this.active) {
            this.visible = visible;
        }
    }

    public final void setPosition(int x, int y) {
        if (this.active) {
            // Coordinates are truncated to short, e.g. 70000 becomes 4464.
            this.posX = (short) x;
            this.posY = (short) y;
        }
    }

    public final void setSprite(MovingSprite sprite) {
        if (!this.active || this.data == null) return;
        if (this.data.length == 2) {
            // A sprite is attached only while the current data has two entries.
            this.sprite = sprite;
        }
    }

    public final MovingSprite getSprite() {
        if (this.data == null || this.data.length != 2) return null;
        if (this.sprite == null) {
            // Built once on first request; later calls return the same object until clear drops
            // it.
            this.sprite = GameResources.createSprite(this.data[0]);
            this.sprite.setSequence(this.data[1]);
        }
        return this.sprite;
    }

    public final void setData(short[] data) {
        if (!this.active || this.data == null) return;
        // New two-entry data updates the existing sprite in place, changing its id only when the
        // old data was not two entries or its first entry differs; data of any other length keeps
        // the old sprite object.
        if (data.length == 2) {
            if (this.sprite == null) {
                this.sprite = GameResources.createSprite(data[0]);
            } else if (this.data.length != 2 || this.data[0] != data[0]) {
                this.sprite.setSpriteId(data[0]);
            }
            this.sprite.setSequence(data[1]);
        }
        this.data = data;
    }

    private void clearNode(SceneNode node) {
        if (node == null) return;
        // Clears data and sprite on this node and recursively on all its descendants; child and
        // sibling links stay, and the node's own siblings are not visited.
        node.data = null;
        node.sprite = null;
        SceneNode childNode;
        if (node.child != null) {
            childNode = node.child;
            while (childNode != null) {
                clearNode(childNode);
                childNode = childNode.sibling;
            }
        }
    }

    public final void clear() {
        clearNode(this);
    }

    public final String toString() {
        return super.toString();
    }
}
