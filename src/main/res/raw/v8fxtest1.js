//!require(lib_parser.js, lib_fx.js, leftpad.js)
// Samples a formula, prints a table of the values and returns the points as an
// "fxplot" result, which the app draws as a graph.
var formula = "x*x";
var points = sample(formula, -3, 3, 12);

print(leftpad("x", 6) + " | " + leftpad("y", 8));
print("-------+---------");
for (var i = 0; i < points.length; i++) {
    print(leftpad(points[i][0].toFixed(2), 6) + " | " + leftpad(points[i][1].toFixed(2), 8));
}

JSON.stringify({name: "fxplot", title: "f(x) = " + formula, points: points});
