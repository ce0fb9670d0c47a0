// WebAssembly from a file: v8wasmsquarer.wasm in the scripts folder exports square(x) = x * x.
var bytes = readFile("v8wasmsquarer.wasm"); // an ArrayBuffer

// Synchronous API: the script has finished before a Promise could resolve.
var wasmModule = new WebAssembly.Module(bytes);
var instance = new WebAssembly.Instance(wasmModule, {});
[1, 2, 3, 7, 12].forEach(function (n) {
    print("square(" + n + ") = " + instance.exports.square(n));
});
