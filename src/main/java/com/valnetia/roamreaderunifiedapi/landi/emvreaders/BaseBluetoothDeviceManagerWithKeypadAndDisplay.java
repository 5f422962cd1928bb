package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.util.EnumMap;
import java.util.List;

/**
 * Base BluetoothDeviceManager with keypad and display.
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends BaseBluetoothDeviceManager {

    /**
     * Collect timeout
     */
    private int collectTimeout = 60;

    /** {@inheritDoc}. */
    @Override
    public DisplayControl getDisplayControl() {
        // The control is built on the first call and reused afterwards. The manager passes itself
        // as the LandiReader.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }

        return mDisplayControl;
    }

    /** DisplayControl implementation for the reader. */
    protected class BaseDisplayControl implements DisplayControl {

        private LandiReader reader;

        public BaseDisplayControl(LandiReader landiReader) {
            this.reader = landiReader;
        }

        /**
         * Send a command to reader to enable or disable the backlight.
         *
         * @param enable boolean to enable/disable backlight
         * @param responseHandler the handler function for command response
         */
        @Override public void enableBackLight(boolean enable, @NonNull DeviceResponseHandler responseHandler) {
            // Display commands like this one send directly, with no input check and no change to
            // canCallCancelWait.
            new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(enable)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Clears data from the reader's text display.
         *
         * @param responseHandler the handler function for command response
         */
        @Override public void clearDisplay(@NonNull DeviceResponseHandler responseHandler) {
            new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout)
                    .execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Return to home screen command.
         *
         * @param responseHandler the handler function for command response
         */
        @Override public void returnToHomeScreen(@NonNull DeviceResponseHandler responseHandler) {
            new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout)
                    .execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Send a command to reader to write a message to the reader's text display.
         *
         * @param row the row to start the message written on the display
         * @param column the column to start the message written on the display
         * @param charsetID the character set of the text (EMVL9 is rejected)
         * @param text the text to display
         * @param responseHandler the handler function for command response
         */
        @Override public void writeText(@NonNull Integer row, @NonNull Integer column, @NonNull DisplayTextCharset charsetID
                , @NonNull String text, @NonNull DeviceResponseHandler responseHandler) {
            // The annotations do not block null at runtime, so row and column are still tested
            // here. EMVL9 is refused for display text, but a null or empty text is not checked. On
            // rejection nothing is sent, and the handler gets one error map tagged
            // Command.DisplayText.
            if (row == null || column == null || charsetID == DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.DisplayText);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                // The handler still receives exactly one response even though no command is sent.
                // The method returns before any RuaCommand is built.
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, column, charsetID, text)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Send a command to reader to write a message using the code table the reader is configured to use to support.
         *
         * @param row the row to start the message written on the display
         * @param column the column to start the message written on the display
         * @param charsetID the character set of the text (EMVL9 is rejected)
         * @param text the text to display
         * @param responseHandler the handler function for command response
         */
        @Override public void writeTextUsingCodeTable(@NonNull Integer row, @NonNull Integer column, @NonNull DisplayTextCharset charsetID, @NonNull String text,
                                                                       @NonNull DeviceResponseHandler responseHandler) {
            // The rules are the same as in writeText. The error carries the same
            // Command.DisplayText tag as writeText.
            if (row == null || column == null || charsetID == DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.DisplayText);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextUsingCodeTableCommand(row, column, charsetID, text)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Provide a title and menu item names for display on the reader.
         * @param menuTitle the title of the menu to display
         * @param menuOptions list of menu options to display, must not be empty
         * @param charsetID the character set of the menu text
         * @param responseHandler the handler function for command response
         */
        @Override public void showMenuOptions(@NonNull String menuTitle, @NonNull List<String> menuOptions, @NonNull
                                              DisplayTextCharset charsetID, @NonNull DeviceResponseHandler responseHandler) {
            // Only an empty list is refused. A null list throws from size() before any response is
            // posted. Blank titles and blank entries pass through.
            if (menuOptions.size() == 0) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.CustomMenuSelection);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            // The flag is set only after the list passes the check, so a rejected call leaves it
            // as it was.
            canCallCancelWait = true;

            new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(menuTitle, menuOptions,charsetID)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Change the reader display's background screen image using the non-volatile file names previously registered.
         *
         * @param nvFileName the name of the image already stored in the reader
         * @param responseHandler the handler function for command response
         */
        @Override public void changeBackgroundImage(@NonNull String nvFileName, @NonNull DeviceResponseHandler responseHandler) {
            // Only null is refused. An empty file name is sent to the reader as is.
            if (nvFileName == null) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.ChangeBackgroundImage);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            new RuaCommand(Command.ChangeBackgroundImage, LandiCommandHelper.getChangeBackgroundImageCommand(nvFileName)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * This command is used to change the background screen color
         * @param backgroundRed - level of the Red Background color
         * @param backgroundGreen - level of the Green Background color
         * @param backgroundBlue - level of the Blue Background color
         * @param responseHandler the handler function for command response
         */
        @Override public void changeBackgroundColor(int backgroundRed, int backgroundGreen, int backgroundBlue, @NonNull DeviceResponseHandler responseHandler) {

            // The three colour levels are passed as given, with no range check.
            new RuaCommand(Command.ChangeBackgroundColor, LandiCommandHelper.getChangeBackgroundColorCommand(backgroundRed,backgroundGreen,backgroundBlue)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Sets the reader's backlight control.
         * @param enableOnStartup - backlight setting on startup
         * @param brightnessLevel - brightness level, from 1 to 100
         * @param responseHandler the handler function for command response
         */
        @Override
        public void setBacklightControl(Boolean enableOnStartup, Byte brightnessLevel, DeviceResponseHandler responseHandler) {
            // Levels 1 to 100 inclusive are accepted. The Byte unboxes here, so a null level
            // throws NullPointerException instead of producing the error response. Byte values 101
            // to 127 and all negatives are rejected. enableOnStartup is passed through unchecked.
            if(brightnessLevel<1 || brightnessLevel>100){
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.SetBacklightControl);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            new RuaCommand(Command.SetBacklightControl, LandiCommandHelper.getSetBacklightControlCommand(enableOnStartup,brightnessLevel)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }
    }

    /** {@inheritDoc}. */
    @Override
    public KeyPadControl getKeypadControl() {
        // This uses the same lazy creation as the display control, again passing this manager as
        // the reader.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }

        return mKeyPadControl;
    }

    /** KeyPadControl implementation for the reader. */
    protected class BaseKeypadControl extends KeyPadControl {

        private final LandiReader reader;

        /**
         * Creates a new instance of {@code BaseKeypadControl}.
         */
        BaseKeypadControl(LandiReader landiReader) {
            // set private members
            reader = landiReader;
        }

        /**
         * Collect the card PAN followed by the card holder pin entry, format the data to be in TDEA block format.
         * @param languageID the language of the prompt
         * @param pinBlockFormat the PIN block format
         * @param keyLocator the key locator
         * @param cardLast4Digits the last four digits of the card
         * @param macData     the mac data
         * @param clearOnlyLastDigitEntered whether clearing removes only the last digit entered
         * @param interDigitTimeout  the maximum time between successive digit entries
         * @param responseHandler the handler function for command response
         */
        @Override public void promptPinTDESBlockWithEncryptedPAN(@NonNull LanguageCode languageID, @NonNull String pinBlockFormat
                , @NonNull String keyLocator, @NonNull String cardLast4Digits, @NonNull String macData
                , @NonNull Boolean clearOnlyLastDigitEntered, @NonNull Integer interDigitTimeout, @NonNull DeviceResponseHandler responseHandler) {
            // This delegates with PinByPassOptionDefault, so both overloads share one validation
            // path.
            promptPinTDESBlockWithEncryptedPAN(languageID, pinBlockFormat, keyLocator, cardLast4Digits, macData
                    , clearOnlyLastDigitEntered, interDigitTimeout, PinByPassOption.PinByPassOptionDefault, responseHandler);
        }

        /**
         * Collect the card PAN followed by the card holder pin entry, format the data to be in TDEA block format.
         * @param languageID the language of the prompt
         * @param pinBlockFormat the PIN block format
         * @param keyLocator the key locator
         * @param cardLast4Digits the last four digits of the card
         * @param macData     the mac data
         * @param clearOnlyLastDigitEntered whether clearing removes only the last digit entered
         * @param interDigitTimeout  the maximum time between successive digit entries, at most 65535
         * @param pinByPassOption the PIN bypass option
         * @param responseHandler the handler function for command response
         */
        @Override public void promptPinTDESBlockWithEncryptedPAN(@NonNull LanguageCode languageID, @NonNull String pinBlockFormat
                , @NonNull String keyLocator, @NonNull String cardLast4Digits, @NonNull String macData
                , @NonNull Boolean clearOnlyLastDigitEntered, @NonNull Integer interDigitTimeout, @NonNull PinByPassOption pinByPassOption
                , @NonNull DeviceResponseHandler responseHandler){
            // Inter-digit timeouts above 65535 are rejected. So are pinBlockFormat, keyLocator and
            // cardLast4Digits when null or empty, because TextUtils.isEmpty is true for both.
            // macData is not checked. On rejection nothing is sent, and the error carries
            // Command.KeyPadControl, the same tag a sent prompt uses.
            if (interDigitTimeout > 65535 || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keyLocator)
                    || TextUtils.isEmpty(cardLast4Digits)) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.KeyPadControl);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            String promptPinTDESBlockWithEncryptedPAN = LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(languageID, pinBlockFormat
                    , keyLocator, cardLast4Digits, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption);

            // The PIN type is recorded before execute, so it already matches this prompt when the
            // command is sent. The OnGuard prompt uses the same type.
            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            // Commands that wait on the cardholder set canCallCancelWait before sending. The
            // display-only commands leave it unchanged.
            canCallCancelWait = true;
            new RuaCommand(Command.KeyPadControl, promptPinTDESBlockWithEncryptedPAN
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect the card PAN followed by the card holder pin entry, format the data to be in Master Session PIN format.
         * @param languageID
         *             the language of the prompt
         * @param pinBlockFormat
         *             the PIN block format
         * @param keyLocator
         *             the key locator
         * @param cardLast4Digits
         *             the last four digits of the card
         * @param clearOnlyLastDigitEntered
         *             whether clearing removes only the last digit entered
         * @param interDigitTimeout
         *             the maximum time between successive digit entries
         * @param responseHandler
         *             the handler function for command response
         */
        @Override public void promptPinMasterSessionKeyWithEncryptedPAN(@NonNull LanguageCode languageID, @NonNull String pinBlockFormat
                , @NonNull String keyLocator, @NonNull String cardLast4Digits, @NonNull Boolean clearOnlyLastDigitEntered
                , @NonNull Integer interDigitTimeout, @NonNull DeviceResponseHandler responseHandler) {

            // No parameter check runs on this path. Every argument goes straight to the command
            // builder, without the limits applied in the TDES prompts.
            String promptPinMasterSessionKeyWithEncryptedPAN = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(languageID, pinBlockFormat
                    , keyLocator, cardLast4Digits, clearOnlyLastDigitEntered, interDigitTimeout);

            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            new RuaCommand(Command.KeyPadControl, promptPinMasterSessionKeyWithEncryptedPAN, mTimeout)
                    .execute(communicationManager, new LandiCommandCallback(responseHandler));

            // Here the cancel-wait flag is set after execute, whereas the other PIN prompts set it
            // before the command is sent.
            canCallCancelWait = true;
        }

        /**
         * Collect the card holder pin entry for the OnGuard encrypted PAN, format the data to be in TDEA block format.
         * @param languageID the language of the prompt
         * @param pinBlockFormat the PIN block format
         * @param keyLocator the key locator
         * @param macData the mac data
         * @param clearOnlyLastDigitEntered whether clearing removes only the last digit entered
         * @param interDigitTimeout  the maximum time between successive digit entries, at most 65535
         * @param pinByPassOption the PIN bypass option
         * @param responseHandler the handler function for command response
         */
        @Override public void promptPinTDESBlockWithOnGuardEncryptedPAN(@NonNull LanguageCode languageID, @NonNull String pinBlockFormat, @NonNull String keyLocator, @NonNull String macData, @NonNull Boolean clearOnlyLastDigitEntered, @NonNull Integer interDigitTimeout, @NonNull PinByPassOption pinByPassOption, @NonNull DeviceResponseHandler responseHandler) {
            // These are the same rules as the encrypted-PAN prompt, minus cardLast4Digits, which
            // this variant does not take.
            if (interDigitTimeout > 65535 || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keyLocator)) {
                EnumMap<Parameter, Object> failureResponseObject = new EnumMap<>(Parameter.class);
                failureResponseObject.put(Parameter.Command, Command.KeyPadControl);
                failureResponseObject.put(Parameter.ResponseCode, ResponseCode.Error);
                failureResponseObject.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(responseHandler, failureResponseObject);
                return;
            }

            // The PAN comes from mOnGuardEncryptedPan held by the manager, not from the arguments.
            // Whatever that field holds at call time is used, and it is not checked here.
            String promptPinTDESBlockWithOnGuardEncryptedPAN = LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(languageID, pinBlockFormat
                    , keyLocator, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption, mOnGuardEncryptedPan);

            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            canCallCancelWait = true;
            new RuaCommand(Command.KeyPadControl, promptPinTDESBlockWithOnGuardEncryptedPAN, mTimeout)
                    .execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect keyed card data.
         * @param responseHandler the handler function for command response
         */
        @Override public void collectKeyedCardData(@NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            new RuaCommand(Command.CollectKeyedCardData, LandiCommandHelper.getCollectKeyedCardDataCommand()
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect keyed card data for OnGuard.
         * @param responseHandler the handler function for command response
         */
        @Override public void collectKeyedCardDataOnGuard(@NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            // This sends the same command string as collectKeyedCardData(). The two responses are
            // told apart only by the CollectKeyedCardDataOnGuard tag.
            new RuaCommand(Command.CollectKeyedCardDataOnGuard, LandiCommandHelper.getCollectKeyedCardDataCommand()
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect keyed card data.
         * @param keyedData the selected key to use for encryption
         * @param responseHandler the handler function for command response
         */
        @Override public void collectKeyedCardData(@NonNull KeyedData keyedData, @NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            // This command is built inline rather than through LandiCommandHelper: a fixed prefix,
            // then the key, then a fixed trailer.
            StringBuilder command = new StringBuilder("FF8401");
            // The key is written as uppercase hex digits, zero-padded to at least two. For a key
            // of 5 the full command is "FF8401" + "05" + "00" = "FF84010500".
            command.append(String.format("%02X", keyedData.key));
            command.append("00");
            new RuaCommand(Command.CollectKeyedCardData, command.toString()
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect keyed card data for OnGuard.
         * @param keyedData the selected key to use for encryption
         * @param responseHandler the handler function for command response
         */
        @Override
        public void collectKeyedCardDataOnGuard(@NonNull KeyedData keyedData, @NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            // This builds the same bytes as the plain keyed-data overload. Only the Command tag
            // given to RuaCommand differs, and that tag is what the callback reports.
            StringBuilder command = new StringBuilder("FF8401");
            command.append(String.format("%02X", keyedData.key));
            command.append("00");
            new RuaCommand(Command.CollectKeyedCardDataOnGuard, command.toString()
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect a card holders zip code
         * collect via keypad
         * @param responseHandler the handler function for command response
         */
        @Override public void collectZipCode(@NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            // collectTimeout is fixed at 60 in this class and is separate from mTimeout, which
            // bounds the RuaCommand itself. Zip code and tip collection share the same value.
            new RuaCommand(Command.CollectZipCode, LandiCommandHelper.getKeypadCollectCommand(Command.CollectZipCode, collectTimeout)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * Collect a card holder tip amount.
         * @param responseHandler the handler function for command response
         */
        @Override public void collectTipAmount(@NonNull DeviceResponseHandler responseHandler) {
            canCallCancelWait = true;
            new RuaCommand(Command.CollectTipAmount, LandiCommandHelper.getKeypadCollectCommand(Command.CollectTipAmount, collectTimeout)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }

        /**
         * 等待用戶點擊任何數字鍵、任何控制鍵或鍵盤上的取消鍵
         * @param keyEntryTimeout 按鍵等待的逾時
         * @param responseHandler 用於命令響應的處理函數
         */
        @Override public void captureKeyPress(@NonNull Integer keyEntryTimeout, @NonNull DeviceResponseHandler responseHandler){
            canCallCancelWait = true;
            // keyEntryTimeout is passed to the reader unchecked, while mTimeout still governs the
            // command.
            new RuaCommand(Command.CaptureKeyPress,  LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(keyEntryTimeout)
                    , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
        }
    }

    /**
     * Sets the application selection flag for the currently inserted chip card.
     *
     * @param applicationSelectionOption the application selection flag value
     * @param responseHandler  the handler function for command response
     */
    @Deprecated
    @Override
    public void setApplicationSelectionFlag(@NonNull ApplicationSelectionOption applicationSelectionOption, @NonNull DeviceResponseHandler responseHandler) {
        // This sends the option as given, with no check, and reports under
        // Command.SetApplicationSelectionFlag.
        new RuaCommand(Command.SetApplicationSelectionFlag, LandiCommandHelper.getApplicationSelectionFlagCommand(applicationSelectionOption)
                , mTimeout).execute(communicationManager, new LandiCommandCallback(responseHandler));
    }
}
