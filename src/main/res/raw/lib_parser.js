// Library: parseFormula(formula) turns a formula in x, e.g. "x*x" or "sin(x) * 2",
// into a function of x. Math functions and constants (sin, sqrt, PI, ...) need no "Math." prefix.
function parseFormula(formula) {
    return new Function("x", "with (Math) { return (" + formula + "); }");
}
