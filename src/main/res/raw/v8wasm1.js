// WebAssembly from inline bytes: a module exporting add(a, b) for two i32 values.
var bytes = new Uint8Array([
    0x00, 0x61, 0x73, 0x6d,                         // magic "\0asm"
    0x01, 0x00, 0x00, 0x00,                         // version 1
    0x01, 0x07, 0x01, 0x60, 0x02, 0x7f, 0x7f, 0x01, 0x7f, // type section: (i32, i32) -> i32
    0x03, 0x02, 0x01, 0x00,                         // function section: one function of type 0
    0x07, 0x07, 0x01, 0x03, 0x61, 0x64, 0x64, 0x00, 0x00, // export section: "add" = function 0
    0x0a, 0x09, 0x01, 0x07, 0x00,                   // code section: one body, no locals
    0x20, 0x00, 0x20, 0x01, 0x6a, 0x0b              // local.get 0, local.get 1, i32.add, end
]);

// Synchronous API: the script has finished before a Promise could resolve.
var wasmModule = new WebAssembly.Module(bytes);
var instance = new WebAssembly.Instance(wasmModule, {});
print("add(2, 3) = " + instance.exports.add(2, 3));
print("add(40, 2) = " + instance.exports.add(40, 2));
