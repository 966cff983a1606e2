var ZRSBody = { edition: 'oem' };
