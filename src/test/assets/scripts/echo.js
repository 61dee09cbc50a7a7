postMessage("echo ready");
function onMessage(text) {
    return "echo:" + text;
}
