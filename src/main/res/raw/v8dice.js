//!require(random.js, leftpad.js)
// The first line above inlines random.js and leftpad.js from the scripts folder before this script.
print("Roll | Value");
print("-----+------");
for (var roll = 1; roll <= 6; roll++) {
    print(leftpad(roll, 4) + " | " + leftpad(random(1, 6), 5));
}
