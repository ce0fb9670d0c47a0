// HTTP basic auth: httpbin.org/basic-auth/user/passwd accepts user "user" with password "passwd".
// Change the password to see the 401 answer.
var host = "https://httpbin.org";

var request = {
    url: host + "/basic-auth/user/passwd",
    method: "GET",
    basicAuth: {username: "user", password: "passwd"}
};
var response = JSON.parse(httpRequest(JSON.stringify(request)));
print("status: " + response.statuscode);
print(response.content);
