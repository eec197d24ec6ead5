/*
 * Names a fixed set of colours, each paired with a constant integer colorCode.
 */
package com.qualera.tully.redesign.enums

enum class ColorType(val colorCode: Int) {
    GREEN(-0xcc8394),
    BLUE(-0xe59c0c),
    GRAY(-0x7f7f80),
    ORANGE(-0x9cd5),
    RED(-0x6d2fc),
    PINK(-0x128b86),
    YELLOW(-0x1200),
    PURPLE(-0xd3d58e),
    BLACK(-0xf5f6f4),
    SLATE(-0xdee3e4);

}
