// Library: leftpad(str, len, ch) pads str on the left with ch (default " ")
// until it is len characters long; longer strings are returned unchanged.
function leftpad(str, len, ch) {
    str = String(str);
    ch = (ch === undefined || ch === null || ch === "") ? " " : String(ch);
    while (str.length < len) {
        str = ch + str;
    }
    return str;
}
