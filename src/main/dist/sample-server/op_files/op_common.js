var reportsPort = ':8443';
var iamUrl = 'https://localhost' + ':8443' + '/iam';
