// HTTP POST with a JSON body: httpbin.org/post echoes the body back under "json".
var host = "https://httpbin.org";

var body = {message: "Hello from v8test", value: 42};
var request = {
    url: host + "/post",
    method: "POST",
    contentType: "application/json",
    rawData: JSON.stringify(body)
};
var response = JSON.parse(httpRequest(JSON.stringify(request)));
print("status: " + response.statuscode);
print(response.content);
