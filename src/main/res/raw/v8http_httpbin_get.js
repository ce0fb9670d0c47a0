// HTTP GET: httpbin.org/get echoes the request, including the query parameters.
var host = "https://httpbin.org";

var request = {
    url: host + "/get",
    method: "GET",
    queryParams: [{key: "name", value: "v8test"}, {key: "page", value: "1"}]
};
var response = JSON.parse(httpRequest(JSON.stringify(request)));
print("status: " + response.statuscode);
print(response.content);
