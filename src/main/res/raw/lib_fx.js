// Library: sample(formula, from, to, steps) evaluates formula at steps + 1 evenly spaced
// x values from "from" to "to" and returns an array of [x, y] pairs.
// Needs parseFormula from lib_parser.js.
function sample(formula, from, to, steps) {
    var f = parseFormula(formula);
    var points = [];
    for (var i = 0; i <= steps; i++) {
        var x = from + (to - from) * i / steps;
        points.push([x, f(x)]);
    }
    return points;
}
