postMessage("hello.js is running");
function onMessage(text) {
    return "hello.js got " + text;
}
