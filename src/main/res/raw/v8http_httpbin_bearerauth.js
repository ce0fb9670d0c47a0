// HTTP bearer auth: httpbin.org/bearer accepts any token and echoes it back.
// Remove the authorization line to see the 401 answer.
var host = "https://httpbin.org";
var token = "my-secret-token";

var request = {
    url: host + "/bearer",
    method: "GET",
    authorization: "Bearer " + token
};
var response = JSON.parse(httpRequest(JSON.stringify(request)));
print("status: " + response.statuscode);
print(response.content);
