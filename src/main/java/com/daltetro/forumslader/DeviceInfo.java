package com.daltetro.forumslader;

/**
 * What the app knows of the connected charger: its link state, its hardware version from $FLV and
 * the fields of its last $FLF line, plus the number rules that DataParser applies.
 */
public class DeviceInfo {
    private final DataParser parser;
    private int cellTypeCount = 0;
    private int cellTypeVariantCount = 0;
    private int legacyCellTypeCount = 0;
    private String dynamoCommand = "";

    public DeviceInfo(DataParser parser) {
        this.parser = parser;
    }

    public boolean isInteger(String s) {
        return parser.isIntegerString(s);
    }

    public boolean isDouble(String s) {
        return parser.isDecimalString(s);
    }

    // state 3 is the charger's link once it is up
    public boolean isConnected() {
        return Forumslader.leService != null && Forumslader.leService.getState(501) == 3;
    }

    public int getHardwareVersion() {
        String version = parser.hardwareVersion.replace(".", "");
        return isInteger(version) ? Integer.parseInt(version) : 0;
    }

    // $FLF,<cell types>,<cell type variants>,<legacy cell types>,<dynamo command>
    public void refresh() {
        String[] fields = parser.getFrameText().split(",", 5);
        boolean valid = fields.length == 5 && fields[0].equals("$FLF");
        cellTypeCount = valid && isInteger(fields[1]) ? Integer.parseInt(fields[1]) : 0;
        cellTypeVariantCount = valid && isInteger(fields[2]) ? Integer.parseInt(fields[2]) : 0;
        legacyCellTypeCount = valid && isInteger(fields[3]) ? Integer.parseInt(fields[3]) : 0;
        dynamoCommand = valid ? fields[4] : "";
    }

    public int getCellTypeCount() {
        return cellTypeCount;
    }

    public int getCellTypeVariantCount() {
        return cellTypeVariantCount;
    }

    public int getLegacyCellTypeCount() {
        return legacyCellTypeCount;
    }

    public String getDynamoCommand() {
        return dynamoCommand;
    }
}
