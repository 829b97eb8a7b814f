/*
 * Runs a paid-item purchase dialog that charges by SMS for one of three kinds: kind 0 unlocks a
 * level, kind 1 unlocks a special car, and kind 2 adds money. The constructor asks the QQSMS API
 * for the fee mode and builds the destination number and message text from it. render draws the
 * screen for the current state (0 offer, 1 sending, 2 result, 3 abandon prompt, 4 progress) and
 * then handles keys for that state. Sending goes through a new SmsSender. onSmsSent takes a count
 * of messages sent, stores it in the shared MainCanvas.gameData.bonusCounts and grants the item
 * once the count is reached. The caller learns the dialog has ended through done and
 * MainCanvas.nextState.
 */
package unnamed;

import com.qq.sms.QQSMS;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Config2
{
    /**
     * Price of one message for each kind, indexed by kind (0 to 2); setState shows it on the third
     * offer line.
     */
    public static int[] perMessagePrice = { 4, 2, 2 };

    /**
     * Messages needed per kind; with every entry 1, the multi-message checks in the constructor
     * and in state 3 are false, so those paths go to state 0.
     */
    public static int[] requiredCount = { 1, 1, 1 };

    /**
     * Index passed to getDoFeeCode in fee mode 1 for each kind, so kind 2 asks for fee code 4.
     */
    private static int[] feeCodeIndex = { 1, 2, 4 };

    /**
     * Set true when a kind 1 purchase is paid.
     */
    public static boolean specialUnlocked = false;

    /**
     * Current dialog state, 0 to 4; change it only through setState so scrolling and menuItems
     * stay in step.
     */
    private int state;

    private int kind;

    /**
     * False only when fee mode 1 returns no fee code; confirming the offer then skips sending and
     * goes straight to the failure result.
     */
    private boolean canSend = true;

    private boolean paid;

    private QQSMS smsApi;

    /**
     * Any mode other than 0 or 1 keeps the default phoneNumber and sendText.
     */
    private int feeMode;

    private String phoneNumber = "123456789";

    private String sendText = "发送";

    /**
     * setState rebuilds this for states 0 and 4; the other states do not draw it.
     */
    private String[] menuItems;

    /**
     * Total fee shown on the first offer line, kept apart from perMessagePrice even though the
     * values match.
     */
    private static int[] infoFees = { 4, 2, 2 };

    private SmsSender smsSender;

    /**
     * Offer text for each kind, indexed by kind.
     */
    private static String[] descriptions = {
        "吉尔被恶人绑架，斯麦尔面对绝境，能否顺利过关，险象环生。付费后本功能将开启，直至您卸载游戏。",
        "世界反恐组织提供的防暴警车！同时拥有最快的速度，灵巧的转向和最强劲的液氮收集装置。",
        "想要获取更多的金币打造出更精致、极品的赛车？立刻获得20000金钱，再也不用为了打造赛车去周而复始参加比赛！" };

    /**
     * Set when the dialog has finished; the caller reads it together with MainCanvas.nextState.
     */
    public boolean done;

    public Config2(int kind)
    {
        this.kind = kind;
        this.smsApi = null;
        // The SMS API is bound to the running MIDlet, so its fee mode and channel data are read
        // once per dialog.
        this.smsApi = new QQSMS(GameCanvasBase.midlet);

        this.feeMode = this.smsApi.getFeeMode();

        if (this.feeMode == 0) {
            // fee mode 0: the order text is assembled here from the SMS API's prefix and channel data
            final String[] requestSMS = this.smsApi.requestSMS(2);
            // The second element of the request result is the destination number; the first
            // element starts the message text.
            this.phoneNumber = requestSMS[1];

            String itemCode = "";
            String priceCode = "";
            // The kind picks the item and price codes; a kind outside 0 to 2 leaves both codes
            // empty.
            switch (this.kind) {
            case 0:
                itemCode = "01";
                priceCode = "01";
                break;
            case 1:
                itemCode = "10";
                priceCode = "02";
                break;
            case 2:
                itemCode = "06";
                priceCode = "04";
                break;
            }

            // Fields are joined with single spaces in a fixed order: API prefix, fixed codes, four
            // channel and terminal values from the API, the QQ value, then the item code and price
            // code.
            this.sendText = String.valueOf(requestSMS[0]) + " " + "154" + " " + "002" + " " + "Z600" + " " + this.smsApi.getChannelFirst() + " " + this.smsApi.getChannelSecond() + " " + this.smsApi.getInterChannel() + " " + this.smsApi.getTerm() + " " + this.smsApi.getQQ() + " " + itemCode + " " + priceCode + " " + "Z600";
        }
        else if (this.feeMode == 1) {
            // fee mode 1: text and number come ready from the SMS API
            final String[] doFeeCode = this.smsApi.getDoFeeCode(Config2.feeCodeIndex[this.kind], 1);
            // A null result disables sending and marks the purchase as unpaid.
            if (doFeeCode != null) {
                this.sendText = doFeeCode[0];
                this.phoneNumber = doFeeCode[1];
                this.canSend = true;
            }
            else {
                this.canSend = false;
                this.paid = false;
            }
        }

        // If a multi-message purchase already has messages sent, the progress screen (state 4)
        // resumes it instead of showing the offer again.
        if (Config2.requiredCount[this.kind] > 1 && MainCanvas.gameData.bonusCounts[this.kind] != 0) {
            this.setState(4);
        }
        else {
            this.setState(0);
        }
    }

    /**
     * keys is a bitmask; the frame is drawn from the current state before the keys are handled, so
     * a state change shows on the next call.
     */
    public final void render(final Graphics graphics, final int keys) {
        switch (this.state) {
        case 0:
            drawDialog(graphics, Config2.descriptions[this.kind], this.menuItems, "\u786e\u5b9a", "\u53d6\u6d88");
            break;
        case 1:
            drawDialog(graphics, "正在发送短信，请稍候……", null, "", "");
            break;
        case 2:
            if (this.paid) {
                drawDialog(graphics, "订购成功", null, "\u786e\u5b9a", "");
            }
            else {
                drawDialog(graphics, "订购失败", null, "", "\u8fd4\u56de");
            }
            break;
        case 3:
            String prompt = "\u662f\u5426\u653e\u5f03\u53d1\u9001?";
            if (this.kind == 0) {
                prompt = "\u662f\u5426\u653e\u5f03\u53d1\u9001\uff0c\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f";
            }
            drawDialog(graphics, prompt, null, "\u662f", "\u5426");
            break;
        case 4:
            drawDialog(graphics, null, this.menuItems, "\u786e\u5b9a", "\u53d6\u6d88");
            break;
        }

        final int pressedKeys = keys;
        final Config2 dialog = this;
        // State 1 has no case here, so the sending screen ignores keys until onSmsSent moves the
        // dialog on.
        switch (dialog.state) {
          case 0: {
            // Confirm starts a new SmsSender and passes this dialog, so the sender can report back
            // through onSmsSent.
            if ((pressedKeys & 0x400000) != 0x0) {
                GameCanvasBase.resetKeys();
                if (!dialog.canSend) {
                    dialog.setState(2);
                }
                else {
                    dialog.setState(1);
                    (dialog.smsSender = new SmsSender()).startSending(dialog, dialog.kind, dialog.phoneNumber, dialog.sendText);
                }
            }
            if ((pressedKeys & 0x800000) != 0x0) {
                GameCanvasBase.resetKeys();
                dialog.setState(3);
                return;
            }
            break;
          }
          case 2: {
            if (dialog.paid) {
                final int confirmKeys = pressedKeys;
                final Config2 paidDialog = dialog;
                // Either of the two bits in the mask confirms the success screen.
                if ((confirmKeys & 0x410000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    switch (paidDialog.kind) {
                    case 0: {
                        paidDialog.done = true;
                        // A paid level unlock (kind 0) only sets done and clears the next state to
                        // -1.
                        MainCanvas.nextState = -1;
                        break;
                    }
                    case 1: {
                        // State 13 is kept if it is already queued; otherwise the game goes to 30.
                        if (MainCanvas.nextState != 13) {
                            MainCanvas.nextState = 30;
                        }
                        paidDialog.done = true;
                        break;
                    }
                    case 2: {
                        MainCanvas.nextState = 30;
                        paidDialog.done = true;
                        break;
                    }
                    }
                }
                // Once paid, the back mask is not checked, so success can only be confirmed.
                return;
            }
            // On failure, back leads to the abandon prompt rather than straight out of the dialog.
            if ((pressedKeys & 0xA00000) != 0x0) {
                GameCanvasBase.resetKeys();
                dialog.setState(3);
                return;
            }
            break;
          }
          case 3: {
            if ((pressedKeys & 0x410000) != 0x0) {
                GameCanvasBase.resetKeys();
                switch (dialog.kind) {
                case 0: {
                    // Abandoning a level purchase frees the game world before going to state 6.
                    MainCanvas.nextState = 6;
                    MainCanvas.releaseGameWorld();
                    dialog.done = true;
                    break;
                }
                case 1: {
                    if (MainCanvas.nextState != 13) {
                        MainCanvas.nextState = 30;
                    }
                    dialog.done = true;
                    break;
                }
                case 2: {
                    MainCanvas.nextState = 30;
                    dialog.done = true;
                    break;
                }
                }
            }
            if ((pressedKeys & 0xA00000) != 0x0) {
                GameCanvasBase.resetKeys();
                // Declining to abandon returns to the progress screen if messages were already
                // sent, otherwise to the offer.
                if (Config2.requiredCount[dialog.kind] > 1 && MainCanvas.gameData.bonusCounts[dialog.kind] != 0) {
                    dialog.setState(4);
                }
                else {
                    dialog.setState(0);
                }
            }
            break;
          }
          case 4: {
            if ((pressedKeys & 0x400000) != 0x0) {
                GameCanvasBase.resetKeys();
                dialog.setState(1);
                (dialog.smsSender = new SmsSender()).startSending(dialog, dialog.kind, dialog.phoneNumber, dialog.sendText);
            }
            if ((pressedKeys & 0xA00000) != 0x0) {
                GameCanvasBase.resetKeys();
                dialog.setState(3);
            }
            break;
          }
        }
    }

    /**
     * Clears the whole screen, wraps message in a box at (5,10), centres lines below that box and
     * puts the soft-key labels in the bottom corners; on a 176 wide screen the box is 166 by 60
     * and the list starts at y 70.
     */
    private static void drawDialog(final Graphics graphics, final String message, final String[] lines, final String leftLabel, final String rightLabel) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
        graphics.setColor(16750950);
        int messageHeight = 180;
        // Only screens 176 or 208 wide get the short message box; every other width uses 180.
        if (MainCanvas.screenWidth2 == 176 || MainCanvas.screenWidth2 == 208) {
            messageHeight = 60;
        }
        if (message != null) {
            DrawUtil.drawWrappedText(graphics, 5, 10, MainCanvas.screenWidth2 - 10, messageHeight, message);
        }
        if (lines != null) {
            final Font font = Font.getFont(0, 0, 8);
            final int height = font.getHeight();
            int lineY = messageHeight + 10;
            graphics.setColor(16777215);
            for (final String line : lines) {
                // Anchor 17 is HCENTER|TOP, so each line is centred on the screen's middle column,
                // and lines are one pixel apart.
                graphics.drawString(line, MainCanvas.screenWidth2 / 2, lineY, 17);
                lineY += height + 1;
            }
        }
        graphics.setColor(16750950);
        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the labels to the two bottom
        // corners.
        graphics.drawString(leftLabel, 0, MainCanvas.screenHeight2, 36);
        graphics.drawString(rightLabel, MainCanvas.screenWidth2, MainCanvas.screenHeight2, 40);
    }

    /**
     * A count of 0 means failure; any other count is added to this kind's stored counter.
     */
    public final void onSmsSent(final int count) {
        if (count == 0) {
            this.paid = false;
            this.setState(2);
        }
        else {
            MainCanvas.gameData.bonusCounts[this.kind] += count;
            // The whole counter array is saved as record 12 before the threshold check, so partial
            // progress survives a restart.
            ImageCache.setRecord("ff7_data", 12, MainCanvas.gameData.bonusCounts);
            // With requiredCount 1, one sent message gives counter 1 >= 1, so the item is paid; a
            // lower total goes to the progress screen.
            if (MainCanvas.gameData.bonusCounts[this.kind] >= Config2.requiredCount[this.kind]) {
                this.paid = true;
                this.setState(2);
            }
            else {
                this.setState(4);
            }
        }
        // The reward is granted only on this paid path.
        if (!this.paid) {
            return;
        }

        switch (this.kind) {
        case 0: {
            break;
        }
        case 1: {
            // the last slot of the owned-car list holds the number of cars in it
            final byte carCount = MainCanvas.gameData.carUnlocked[MainCanvas.gameData.carUnlocked.length - 1];
            // Car id 3 goes into the first free slot, then the count grows; with a count of 2,
            // slot 2 receives 3 and the count becomes 3.
            MainCanvas.gameData.carUnlocked[carCount] = 3;
            RaceResultScreen.selectedCar = 3;
            MainCanvas.gameData.carUnlocked[MainCanvas.gameData.carUnlocked.length - 1]++;
            // The updated car list is saved as record 1.
            ImageCache.setRecord("ff7_data", 1, MainCanvas.gameData.carUnlocked);
            Config2.specialUnlocked = true;
            break;
        }
        case 2: {
            // Adds 20000 and caps the total at 999999, then saves it as record 8.
            MainCanvas.gameData.money += 20000;
            if (MainCanvas.gameData.money >= 999999) {
                MainCanvas.gameData.money = 999999;
            }
            ImageCache.saveInt("ff7_data", 8, MainCanvas.gameData.money);
            break;
        }
        }
    }

    /**
     * Every state change resets the shared text scroll position; only states 0 and 4 rebuild
     * menuItems.
     */
    private void setState(final int state) {
        DrawUtil.scrollOffset = 0;
        if ((this.state = state) == 0) {
            final int price = Config2.perMessagePrice[this.kind];
            final int totalFee = Config2.infoFees[this.kind];
            final int messageCount = Config2.requiredCount[this.kind];
            String serviceName = null;
            switch (this.kind) {
            case 0: {
                serviceName = "\u8d2d\u4e70\u5173\u5361";
                break;
            }
            case 1: {
                serviceName = "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177";
                break;
            }
            case 2: {
                serviceName = "\u8d2d\u4e70\u91d1\u94b1";
                break;
            }
            }
            // The four offer lines show the total fee, the number of messages, the price per
            // message and a question naming the service; for kind 0 they show 4, 1 and 4.
            this.menuItems = new String[] { new StringBuffer().append("只需").append(totalFee).append("元信息费").toString(), new StringBuffer().append("需发送").append(messageCount).append("条短信").toString(), new StringBuffer().append(price).append("元/条(不含通信费)").toString(), new StringBuffer().append("是否需要此").append(serviceName).append("服务？").toString() };

        }
        else if (state == 4) {
            final int sentCount = MainCanvas.gameData.bonusCounts[this.kind];
            // Messages still needed; with 3 required and 1 sent, the prompt asks for 2 more.
            final int remaining = Config2.requiredCount[this.kind] - sentCount;
            final String[] menuItems = new String[2];
            menuItems[0] = new StringBuffer().append("已成功发送").append(sentCount).append("条短信").toString();
            menuItems[1] = new StringBuffer().append("还需发送").append(remaining).append("条，是否发送？").toString();
            this.menuItems = menuItems;
        }
    }
}
