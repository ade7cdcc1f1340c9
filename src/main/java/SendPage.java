/*
 * Builds the pages of a send-and-activate prompt on top of SendPromptCanvas. Each show method adds
 * the item's heading from dataStore, then restoreScreen's picture, then status text, and finally a
 * pair of label indexes through setLabelIndexes. The counts come from dataStore on the initial
 * page and from BackgroundTask.getProgress on the sending and retry pages. paintExtra, paintLabel
 * and paintScrollHint draw the border, the label frames and the scroll arrows.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SendPage extends SendPromptCanvas {
    /**
     * Static, so every instance draws into the same 100×100 image; its height fits the five
     * 20-pixel rows that item 4 uses.
     */
    public static Image bufferImage = Image.createImage(100, 100);
    public static Graphics bufferGraphics = bufferImage.getGraphics();
    
    public SendPage(Display display, Displayable previous, int x, int y, int width, int height, boolean modal, DataSource dataSource) {
        super(display, previous, x, y, width, height, modal, dataSource, false);
        // The second color is the same value that paintExtra uses for the border.
        super.setColors(7021604, 15840097, 7850542, 16737160, 16777215);
        super.initItems(1, 10);
    }
    
    /**
     * Four 2-pixel strips, one along each edge, form a frame inside width × height.
     */
    public final void paintExtra(Graphics graphics) {
        graphics.setColor(15840097);
        graphics.fillRect(0, 0, super.width, 2);
        graphics.fillRect(0, super.height - 2, super.width, 2);
        graphics.fillRect(0, 0, 2, super.height);
        graphics.fillRect(super.width - 2, 0, 2, super.height);
    }
    
    public final void paintLabel(Graphics graphics, int label, boolean left) {
        int frame = 0;
        // Picks a 13-pixel-tall frame in image 261. For example, label 4 gives frame 7, which is
        // source y 91. Label 0 gives -1, so nothing is drawn, and any label not listed gives frame
        // 2.
        switch (label) {
            case 0 :
                frame = -1;
                break;
            case 1 :
                frame = 10;
                break;
            case 4 :
                frame = 7;
                break;
            case 5 :
            case 6 :
            case 7 :
            default :
                frame = 2;
        }
        
        if (frame >= 0) {
            // The 28×13 frame goes at x 2 on the left and at x 290 otherwise, with y 225 in both
            // cases.
            if (left) {
                Draw.drawRegion(graphics, GameResources.getImage(261), 0, frame * 13, 28, 13, 0, 2, 225, 0);
            } else {
                Draw.drawRegion(graphics, GameResources.getImage(261), 0, frame * 13, 28, 13, 0, 290, 225, 0);
            }
        }
    }
    
    private void restoreScreen() {
        // Only items 2, 4 and 6 to 10 get a picture; for every other item this method adds
        // nothing.
        if (super.itemIndex == 2 || super.itemIndex == 4 || super.itemIndex >= 6 && super.itemIndex <= 10) {
            int contentHeight = 20;
            if (super.itemIndex == 4) {
                contentHeight = 100;
            }
            // Items 6 to 10 map to table rows 26 to 30.
            int index = 26 + super.itemIndex - 6;
            int rowCount = 1;
            if (super.itemIndex == 2) {
                // For item 2 the row comes from the selected actor's level: level 1 or below gives
                // 26, level 3 gives 28, and level 6 or more is capped at 30. With no actor, index
                // stays at 22 from the line above.
                if (Actor.selectedActor != null) {
                    byte level = Actor.selectedActor.level;
                    int offset = level > 1 ? level - 1 : 0;
                    if (offset > 4) {
                        offset = 4;
                    }
                    index = 26 + offset;
                }
            } else if (super.itemIndex == 4) {
                // Item 4 lists the five consecutive rows 26 to 30.
                index = 26;
                rowCount = 5;
            }
            
            int y = 0;
            // Starting at -14 puts the first sprite at y 0, its name at y 1 and its number at y 9.
            y += -14;
            bufferGraphics.setFont(super.font);
            bufferGraphics.setColor(super.colors[super.bgColorIndex]);
            // Clears the whole shared buffer so that the previous item's picture does not show
            // through.
            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            bufferGraphics.setColor(super.colors[super.fgColorIndex]);
            
            for (int row = 0; row < rowCount; ++row) {
                // Columns 15, 1 and 5 of the row supply the sprite sequence, the text id and the
                // displayed value.
                short[] tableRow = Actor.itemTable[index];
                short sequence = tableRow[15];
                short textId = tableRow[1];
                short value = tableRow[5];
                MovingSprite sprite = GameResources.nodes[18].getSprite();
                sprite.setSpriteId(14);
                sprite.setSequence(sequence);
                String name = GameResources.getText(3, textId);
                super.font.stringWidth(name);
                GameCanvas.drawSprite(bufferGraphics, sprite, 2, y + 14, true);
                bufferGraphics.drawString(name, 29, y + 15, 0);
                GameCanvas.drawNumber(bufferGraphics, 1, value, 13, y + 23);
                // Only item 4 moves down, by 100 / 5 = 20 pixels per row; every other item draws a
                // single row.
                if (super.itemIndex == 4) {
                    ++index;
                    y += contentHeight / 5;
                }
            }
            
            // The height 20 × rowCount crops the buffer: 20 pixels for one row, or all 100 pixels
            // for item 4.
            super.addImageItem(bufferImage, 0, 0, 100, 20 * rowCount, 0, 48);
        }
    }
    
    public final void showInitialState() {
        super.addTextItem(super.dataStore.getString(super.itemIndex), super.colors[super.fgColorIndex], 20, 10, super.width - 20);
        this.restoreScreen();
        // States 0, 1 and 2 each get their own message; any other value shows the error text.
        int state = super.dataStore.getIndex(super.itemIndex);
        if (state == 0) {
            int count = super.dataStore.getCount();
            // Example: getCount 2, getValue 6 and getId 8 give total 3, count 4, sent 1 and 2
            // remaining. getCount and the resulting total are both divisors, so neither may be
            // zero.
            int total = super.dataStore.getValue(super.itemIndex) / count;
            count = super.dataStore.getId(super.itemIndex) / count;
            int sent = count % total;
            super.addTextItem("您已发送" + sent + "条，还需发送" + (total - sent) + "条", super.colors[super.textColorIndex], 20, 10, super.width - 20);
            super.addTextItem(super.dataStore.getName(super.itemIndex), super.colors[super.buttonColorIndex], 20, 10, super.width - 20);
            super.setLabelIndexes(1, 4);
        } else if (state == 1) {
            super.addTextItem("您已经付费激活此功能，是否现在开启？", super.colors[super.textColorIndex], 20, 10, super.width - 20);
            super.setLabelIndexes(2, 4);
        } else if (state == 2) {
            super.addTextItem("您已经付费并开启此功能。", super.colors[super.textColorIndex], 20, 10, super.width - 20);
            super.setLabelIndexes(0, 4);
        } else {
            super.addTextItem("系统发生异常，该功能暂不可用。", super.colors[super.textColorIndex], 20, 10, super.width - 20);
            super.setLabelIndexes(0, 4);
        }
    }
    
    public final void showSendingState() {
        super.addTextItem(super.dataStore.getString(super.itemIndex), super.colors[super.fgColorIndex], 20, 10, super.width - 20);
        this.restoreScreen();
        super.addTextItem("发送中，请稍后...", super.colors[super.textColorIndex], 20, 10, super.width - 20);
        int count = super.dataStore.getCount();
        int total = super.dataStore.getValue(super.itemIndex) / count;
        // Unlike the initial page, the sent count comes from BackgroundTask rather than from
        // getId; total is computed the same way.
        int sent = BackgroundTask.getProgress();
        super.addTextItem("您已发送" + sent + "条，还需发送" + (total - sent) + "条", super.colors[super.textColorIndex], 20, 10, super.width - 20);
        // paintLabel draws nothing for label 0, so no label frame appears while sending.
        super.setLabelIndexes(0, 0);
    }
    
    public final void showActivatedState() {
        super.addTextItem(super.dataStore.getString(super.itemIndex), super.colors[super.fgColorIndex], 20, 10, super.width - 20);
        this.restoreScreen();
        super.addTextItem("您已成功激活并开启此功能,请及时存档！", super.colors[super.textColorIndex], 20, 10, super.width - 20);
        super.setLabelIndexes(3, 0);
    }
    
    public final void showRetryState() {
        super.addTextItem(super.dataStore.getString(super.itemIndex), super.colors[super.fgColorIndex], 20, 10, super.width - 20);
        this.restoreScreen();
        int count = super.dataStore.getCount();
        int total = super.dataStore.getValue(super.itemIndex) / count;
        int sent = BackgroundTask.getProgress();
        super.addTextItem("发送过程中出现错误，是否重新发送？", super.colors[super.textColorIndex], 20, 10, super.width - 20);
        super.addTextItem("您已发送" + sent + "条，还需发送" + (total - sent) + "条", super.colors[super.textColorIndex], 20, 10, super.width - 20);
        super.setLabelIndexes(1, 4);
    }
    
    public final void paintScrollHint(Graphics graphics, boolean up) {
        if (up) {
            // Both arrows are placed 10 pixels left of centre; the down arrow sits two line
            // heights above the bottom edge.
            GameCanvas.drawSprite(graphics, GameCanvas.arrowSprite, super.width / 2 - 10, 4, true);
        } else {
            GameCanvas.drawSprite(graphics, GameCanvas.arrowDownSprite, super.width / 2 - 10, super.height - 2 * super.lineHeight + 4, true);
        }
    }
}
