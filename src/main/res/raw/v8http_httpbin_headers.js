// Custom request headers: httpbin.org/headers echoes the headers it received.
var host = "https://httpbin.org";

var request = {
    url: host + "/headers",
    method: "GET",
    headerData: [
        {key: "X-Test-Header", value: "v8test"},
        {key: "Accept", value: "application/json"}
    ]
};
var response = JSON.parse(httpRequest(JSON.stringify(request)));
print("status: " + response.statuscode);
print(response.content);
